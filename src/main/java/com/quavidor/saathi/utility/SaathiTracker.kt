/*
 * Holds the SaathiApplication it is given and declares no members.
 */
package com.quavidor.saathi.utility

import com.quavidor.saathi.SaathiApplication

class SaathiTracker(private val app: SaathiApplication)
