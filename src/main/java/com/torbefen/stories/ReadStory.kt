/*
 * Holds a fixed list of story id strings, set once at construction.
 */
package com.torbefen.stories

class ReadStory(val story_ids: ArrayList<String>)
