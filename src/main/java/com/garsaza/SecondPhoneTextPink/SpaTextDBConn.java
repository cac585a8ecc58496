/*
 * Returned by SpaTextDB.open and passed back to close, which only checks that it is non-null
 * before lowering the count.
 */
package com.garsaza.SecondPhoneTextPink;

/**
 * A connection handed out by SpaTextDB.open and taken back by SpaTextDB.close.
 */
public class SpaTextDBConn
{
	boolean write;

	SpaTextDBConn(boolean writeConn)
	{
		write = writeConn;
	}
}
