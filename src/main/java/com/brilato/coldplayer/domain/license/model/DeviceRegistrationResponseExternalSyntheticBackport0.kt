/*
 * Declares an empty class that holds no data and defines no behavior.
 */
package com.brilato.coldplayer.domain.license.model

class `DeviceRegistrationResponse$$ExternalSyntheticBackport0`
