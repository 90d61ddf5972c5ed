/*
 * Serializable bundle of a FrameInfo picture and a ShapeContainer of shapes; shapes is always
 * created, while picture is set only by the second constructor.
 */
package app.annotation;

import app.frame.process.FrameInfo;

import java.io.Serializable;

public class AnnotationDocument implements Serializable {
    public ShapeContainer shapes;
    public FrameInfo picture;

    public AnnotationDocument() {
        shapes = new ShapeContainer();
    }
    public AnnotationDocument(FrameInfo pic) {
        this();
        picture = pic;
    }
}
