/*
 * One chat log line: its text, a capture time that defaults to creation, and a formatting flag.
 */
package com.brinotix.lotcscholar.services.chatlog

import java.time.LocalDateTime

import net.minecraft.class_2561

data class ChatLogEntry(
  val text: class_2561,
  val timestamp: LocalDateTime = LocalDateTime.now(),
  val rehydrateWithFormatting: Boolean = true
)
