/*
 * One launcher activity: its shown label, package and activity class.
 */
package com.dorvetia.controller.apps

data class AppEntry(
    val appName: String,
    val packageName: String,
    val activityName: String,
)
