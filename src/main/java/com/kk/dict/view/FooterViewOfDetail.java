/*
 * An empty class with no state or behaviour of its own.
 */
package com.kk.dict.view;

public class FooterViewOfDetail {
}
