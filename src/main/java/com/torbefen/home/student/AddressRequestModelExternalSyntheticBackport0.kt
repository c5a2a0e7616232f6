/*
 * Declares an empty class with no members or behavior.
 */
package com.torbefen.home.student

class AddressRequestModelExternalSyntheticBackport0
