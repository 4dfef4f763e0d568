/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvirel.rtmp;

public class DataBindingTriggerClass {
}
