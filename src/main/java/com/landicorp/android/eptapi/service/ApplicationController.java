/*
 * Declares a single quitApp callback, visible only within this package.
 */
package com.landicorp.android.eptapi.service;

interface ApplicationController {
    void quitApp();
}
