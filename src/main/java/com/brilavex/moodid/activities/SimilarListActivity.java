package com.brilavex.moodid.activities;

/**
 * The phone's screen for a list of songs similar to one song. It works as SongListActivity; its
 * own class lets similar lists stack above the list they came from.
 */
public class SimilarListActivity extends SongListActivity
{
}
