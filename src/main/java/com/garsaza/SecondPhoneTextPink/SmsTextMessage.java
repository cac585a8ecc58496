/*
 * Declares an empty class with no fields or methods.
 */
package com.garsaza.SecondPhoneTextPink;

public class SmsTextMessage
{
}
