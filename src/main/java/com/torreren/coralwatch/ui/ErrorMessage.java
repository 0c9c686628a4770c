/*
 * Declares ErrorMessage as an empty class with no fields or methods.
 */
package com.torreren.coralwatch.ui;

public class ErrorMessage {
}
