package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** A forum screen; its list or form is not part of this project and it keeps the extras it is given. */
public class ForumSettingsActivity extends AppCompatActivity {
}
