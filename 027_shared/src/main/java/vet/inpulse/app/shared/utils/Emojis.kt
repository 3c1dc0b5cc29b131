/*
 * Two fixed emoji lists for pickers: a short quick-access set and a longer catalogue grouped by
 * theme under section comments.
 */
package vet.inpulse.app.shared.utils

/**
 * Twenty-five entries in three rows of ten, ten and five. The order here is the order callers
 * receive.
 */
val quickEmojis: List<String> = listOf(
  "😀", "😄", "😊", "😍", "🤔", "👍", "👎", "👏", "🙌", "❤️",
  "🎉", "✅", "❌", "🚨", "❗", "📌", "📝", "🔍", "💡", "🩺",
  "🐶", "🐱", "🐴", "🐰", "✨"
)

/**
 * Entries are whole strings, not chars. Several, such as the red heart, heavy check mark and
 * pencil, include a variation selector, so their String length is above one and splitting by
 * character would break them.
 */
val allEmojis: List<String> = listOf(
  // Smileys & Emotion
  "😀", "😄", "😃", "😆", "😅", "😂", "🤣",
  "😊", "😇", "🙂", "🙃", "😉", "😍", "😘", "😗",
  "😋", "😛", "😜", "🤪", "🤗", "🤔", "🤫", "🤨",
  "😐", "😑", "😶", "😏", "😒", "🙄", "😬", "🤥",
  "😌", "😔", "😪", "🤤", "😴", "😷", "🤒", "🤕",
  "🤢", "🤮", "🤧", "🥵", "🥶", "😵", "🤯", "🤠",
  "😎", "🤓", "😕", "😟", "😦", "😧", "😮", "😯",
  "😲", "😳", "😨", "😰", "😢", "😞", "😭", "😱",
  "😫", "😡", "😠",

  // Hand Gestures
  "👍", "👎", "👌", "👊", "✊", "👋", "✋", "👐",
  "💪", "🙏", "👏", "🙌", "🤝", "👇", "👈", "👉",

  // Hearts & Symbols
  "❤️", "💔", "💕", "💖", "💙", "💚", "💛", "💜",
  "✅", "✔️", "❌", "❎", "🚫", "❗", "❓", "🚨",
  "🔥", "✨", "💥", "💯", "🎉", "🏆", "🏅",

  // Common & Clinical
  "📝", "✏️", "📋", "📌", "📍", "🔖", "🔎",
  "💡", "💉", "💊", "🏥", "🧪", "🧬", "🩸",
  "🫀", "🫁", "🦴", "🦷", "🩺",

  // Animals
  "🐶", "🐕", "🐱", "🐈", "🐴", "🐎", "🐮", "🐄",
  "🐷", "🐖", "🐑", "🐐", "🐰", "🐇", "🐭", "🐹",
  "🐦", "🐔", "🐓", "🐢", "🐍", "🐟", "🐠", "🐾",

  // Calendar & Communication
  "📅", "🕒", "⏳", "📞", "📧", "💬", "💭",
  "📈", "📉", "📊"
)
