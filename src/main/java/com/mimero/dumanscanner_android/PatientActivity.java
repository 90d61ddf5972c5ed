/*
 * Edits a patient record passed in through the "Patient" extra. onCreate reads the record, and
 * loadPatientInfo fills the ID, name, birth date and sex widgets. Sex is written back to the
 * record as soon as a radio button changes, while name, ID and date are copied only when the
 * confirm button is pressed, which returns the record with RESULT_OK. Cancel finishes without
 * setting a result, and reset swaps in a new ScanNote.
 */
package com.mimero.dumanscanner_android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.annotation.ScanNote;

import java.util.Calendar;

public class PatientActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public EditText idInput;
    public EditText nameInput;
    public DatePicker birthDatePicker;
    public TextView sureButton;
    public TextView cancelButton;
    public TextView resetButton;
    public RadioGroup sexGroup;
    public static int lastFlag;
    public ScanNote patient;

    /**
     * patient must be assigned before this runs. Checking a radio button here fires
     * onCheckedChanged, which writes the same sex value back to the record.
     */
    public void loadPatientInfo() {
        idInput.setText(patient.patientId);
        nameInput.setText(patient.name);
        Calendar c = Calendar.getInstance();
        c.setTime(patient.birthDate);
        birthDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        RadioButton maleButton = (RadioButton) findViewById(R.id.patient_radiom);
        RadioButton femaleButton = (RadioButton) findViewById(R.id.patient_radiow);
        // sex 1 checks patient_radiom. Every other value checks patient_radiow.
        if (patient.sex == 1) {
            maleButton.setChecked(true);
            femaleButton.setChecked(false);
        } else {
            maleButton.setChecked(false);
            femaleButton.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any id other than patient_radiow stores sex 1, including -1 when the group is cleared.
        if (checkedId == R.id.patient_radiow) {
            patient.sex = 0;
        } else {
            patient.sex = 1;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // No result is set, so the caller receives RESULT_CANCELED.
            case R.id.patient_cancel:
                this.finish();
                break;
            case R.id.patient_reset:
                // Reset swaps in a new ScanNote and redisplays it. The patient passed in at launch is
                // not modified.
                patient = new ScanNote();
                loadPatientInfo();
                break;
            case R.id.patient_sure:
                Intent intent = this.getIntent();
                // Text fields are copied only here, so anything typed before a reset is lost when
                // reset reloads the widgets.
                patient.name = nameInput.getText().toString();
                patient.patientId = idInput.getText().toString();
                Calendar calendar = Calendar.getInstance();
                // Calendar.set leaves the current time of day in place, so birthDate holds the
                // picked date with the time of confirming. Months are zero-based in both
                // DatePicker and Calendar.
                calendar.set(birthDatePicker.getYear(), birthDatePicker.getMonth(), birthDatePicker.getDayOfMonth());
                patient.birthDate = calendar.getTime();
                // The result reuses the launching Intent, replacing its "Patient" extra with the
                // edited patient.
                intent.putExtra("Patient", patient);
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
        }
    }

    /**
     * The checked-change listener is registered before loadPatientInfo, and patient is assigned
     * just before that call, so the sex writes triggered while loading land on the passed-in
     * record.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        idInput = (EditText) findViewById(R.id.patient_id);
        nameInput = (EditText) findViewById(R.id.patient_name);
        birthDatePicker = (DatePicker) findViewById(R.id.patient_datepicker);
        birthDatePicker.setCalendarViewShown(false);
        birthDatePicker.setBackgroundColor(Color.BLACK);
        birthDatePicker.setDrawingCacheBackgroundColor(Color.BLACK);
        cancelButton = (TextView) findViewById(R.id.patient_cancel);
        cancelButton.setOnClickListener(this);
        sureButton = (TextView) findViewById(R.id.patient_sure);
        sureButton.setOnClickListener(this);
        resetButton = (TextView) findViewById(R.id.patient_reset);
        resetButton.setOnClickListener(this);
        sexGroup = (RadioGroup) findViewById(R.id.patient_radioGroup);
        sexGroup.setOnCheckedChangeListener(this);

        final LinearLayout sexlayout = (LinearLayout) findViewById(R.id.patient_sex_ly);
        final LinearLayout ssr = (LinearLayout) findViewById(R.id.lmp_date_ly);

        final DatePicker d = (DatePicker)findViewById(R.id.patient_lmp_date_picker);

        Intent intent = this.getIntent();
        // The extra must hold a ScanNote: the cast fails on any other type, and loadPatientInfo
        // reads its fields right away.
        patient = (ScanNote) intent.getSerializableExtra("Patient");
        loadPatientInfo();
    }
}
