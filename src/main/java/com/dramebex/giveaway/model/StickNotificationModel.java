/*
 * Holds a pushed sticky notification's text, redirect link and optional image link.
 */
package com.dramebex.giveaway.model;

import java.io.Serializable;

public class StickNotificationModel implements Serializable
{
    public int id = 0;
    public String name;
    public String description;
    public String redirect_url;
    public String image_url;
}
