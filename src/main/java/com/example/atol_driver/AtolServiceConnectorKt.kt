package com.example.atol_driver

/**
 * Inside AtolDriverPlugin, its companion TAG takes precedence over this one.
 */
const val TAG = "AtolServiceConnector"
