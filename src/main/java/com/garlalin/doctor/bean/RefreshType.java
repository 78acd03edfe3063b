/*
 * Two constants, redioButton and passThrough, with no fields or methods.
 */
package com.garlalin.doctor.bean;

public enum RefreshType
{
    redioButton , passThrough
}
