/*
 * Holds one user comment on a competition, with the author's name, a picture link and an optional
 * loaded bitmap.
 */
package com.dramebex.giveaway.model;

import android.graphics.Bitmap;

public class CommentModel
{
    public int id = 0;
    public int competition_id = 0;
    public int user_id = 0;
    public String comment_text;
    public String comment_dt;
    public String user_name;

    public String profile_pic_url;
    public Bitmap image = null;
}
