/*
 * Groups the language, country, fos, interest and university option lists.
 */
package com.torbefen.userprofile.model

data class DataList(val languages: ArrayList<Data>, val countries: ArrayList<Data>, val fos: ArrayList<Data>, val interests: ArrayList<Data>, val universities: ArrayList<University>)
