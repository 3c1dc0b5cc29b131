package vet.inpulse.core.models.utils

/** List of available languages for the application */
enum class AvailableLanguage { PT, EN, ES }
