package de.pelrabex.browser

/** Eine Schnellwahl-Kachel: Titel und Adresse. */
class Link(val title: String, val url: String)
