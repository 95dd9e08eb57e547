package com.example.wirelessphotomonitor

import java.io.File

/**
 * One cell of the gallery grid: the photo it shows.
 */
class ListItem(val file: File)
