/*
 * Named draft template whose content is the starting text for a new draft.
 */
package com.brinotix.lotcscholar.services

data class ScribeTemplate(val id: String, val name: String, val content: String)
