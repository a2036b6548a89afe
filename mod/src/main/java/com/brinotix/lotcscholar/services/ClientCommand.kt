/*
 * Holds one command's numeric id, its type name and an optional JSON payload.
 */
package com.brinotix.lotcscholar.services

import com.google.gson.JsonObject

data class ClientCommand(val id: Int, val type: String, val payload: JsonObject?)
