/*
 * Declares an interface with no members, so implementers gain no methods.
 */
package com.garlalin.doctor.view.photoview;

public interface IPhotoView {
}
