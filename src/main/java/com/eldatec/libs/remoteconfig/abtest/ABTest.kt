/*
 * Holds one A/B test entry: name, version, group and state, where an empty group or state falls
 * back to "undef" or "default". The joined, finished and trackable flags come from version and
 * state. Equality and hashing use the name alone.
 */
package com.eldatec.libs.remoteconfig.abtest

class ABTest {
    var version: Int = 0
    var name: String = ""
    var group: String = "undef"
        set(grp) {
            field = if (grp.isEmpty()) "undef" else grp
        }
    var state: String = "default"
        set(state) {
            field = if (state.isEmpty()) "default" else state
        }

    /**
     * ABTestState negates the version of skipped tests, so they read as not joined, except a
     * version of 0, which stays 0 and still counts as joined.
     */
    val isJoined: Boolean
        get() = version >= 0

    val isFinished: Boolean
        get() = "finished" == state

    val isTrackable: Boolean
        get() = "noanalytics" != state && !isFinished

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null || ABTest::class != other::class) {
            return false
        }

        return name == (other as ABTest).name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "$name{$version/$group/$state}"
    }
}
