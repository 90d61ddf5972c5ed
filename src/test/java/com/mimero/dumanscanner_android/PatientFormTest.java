/*
 * Drives the patient flow under Robolectric: the signed-in main screen starts the patient form
 * through button_patient, the form is built from that started intent, filled and confirmed, and
 * its result is handed back to the main screen, whose labels are then checked.
 */
package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The patient form fills the patient labels, the age counted in whole years. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class PatientFormTest extends ScannerTestSupport {

    @Test
    public void patientFormFillsTheLabels() {
        MainActivity main = startSignedIn();
        assertTrue(main.patientButton.isEnabled());
        click(main.getWindow().getDecorView(), R.id.button_patient);
        // The intent the button fired is captured here so the form can be built from it and its
        // result routed back with the same intent below.
        Intent form = shadowOf(main).getNextStartedActivity();
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class, form).setup().get();
        patient.nameInput.setText("Han Meimei");
        patient.idInput.setText("P-0007");
        // turns 40 tomorrow
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -40);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        patient.birthDatePicker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH),
                birth.get(Calendar.DAY_OF_MONTH));
        // This choice must yield the Male sex label asserted below.
        patient.findViewById(R.id.patient_radiom).performClick();
        patient.findViewById(R.id.patient_sure).performClick();
        // Robolectric does not return the result itself; receiveResult delivers the form's result
        // code and intent to the main screen.
        shadowOf(main).receiveResult(form, shadowOf(patient).getResultCode(), shadowOf(patient).getResultIntent());

        assertTrue(main.nameLabel.isShown());
        assertEquals(main.getString(R.string.name) + "Han Meimei", main.nameLabel.getText().toString());
        assertEquals(main.getString(R.string.id) + "P-0007", main.idLabel.getText().toString());
        assertEquals(main.getString(R.string.sex) + main.getString(R.string.Male), main.sexLabel.getText().toString());
        // The birthday is not reached yet this year, so whole years give 39, not 40.
        assertEquals(main.getString(R.string.age) + "39", main.ageLabel.getText().toString());
    }
}
