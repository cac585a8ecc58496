package com.garsaza.SecondPhoneTextPink;

/**
 * The thread screen for a fake contact.
 */
public class SpaTextListFake extends SpaTextList
{
}
