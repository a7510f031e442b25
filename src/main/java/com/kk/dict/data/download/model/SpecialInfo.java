/*
 * Declares an empty model class with no fields or methods of its own.
 */
package com.kk.dict.data.download.model;

public class SpecialInfo {
}
