/*
 * A plain enum with three constants and no properties or methods.
 */
package com.calleren.setlog

enum class Dialog { NONE, CREATE, JOIN }
