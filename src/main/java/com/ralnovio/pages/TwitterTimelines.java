/*
 * Declares an empty class with no fields or methods.
 */
package com.ralnovio.pages;

public class TwitterTimelines {
}
