/*
 * Plain holder for a file's bytes with its field, name and type strings, all public.
 */
package com.dramebex.giveaway.http;

public class HttpFile {
	
	public byte[] data;
	public String fileField;
	public String fileName;
	public String fileType;

}
