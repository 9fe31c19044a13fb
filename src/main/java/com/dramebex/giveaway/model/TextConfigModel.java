/*
 * Holds a title and a text, paired with a code string.
 */
package com.dramebex.giveaway.model;

public class TextConfigModel
{
    public String title;
    public String text;
    public String code;
}
