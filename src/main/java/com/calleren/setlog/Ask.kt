/*
 * A plain enum with four constants and no properties or methods.
 */
package com.calleren.setlog

enum class Ask {
    NONE, NICKNAME, REISSUE, LEAVE
}
