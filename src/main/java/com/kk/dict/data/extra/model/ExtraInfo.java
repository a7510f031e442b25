/*
 * Declares an empty model class with no fields or methods of its own.
 */
package com.kk.dict.data.extra.model;

public class ExtraInfo {
}
