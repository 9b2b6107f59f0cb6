/*
 * Turns M3U playlist text into entries: an #EXTINF line sets a pending title and group, and the
 * next non-comment line becomes an entry's location, after which both reset.
 */
package fr.belrelor.momomediaplayer.data

object PlaylistParser
{
	fun parseM3u(text: String): List<PlaylistEntry>
	{
		val items  = mutableListOf<PlaylistEntry>()
		var title  = ""
		var group  = "IPTV"
		for (line in text.lineSequence())
		{
			val s = line.trim()
			when
			{
				s.isEmpty()                -> continue
				s.startsWith("#EXTINF:")   ->
				{
					val info  = s.removePrefix("#EXTINF:")
					val comma = info.indexOf(',')
					if (comma >= 0)
					{
						val attrs  = info.substring(0, comma)
						title = info.substring(comma + 1).trim()
						val gKey = "group-title=\""
						val gIdx = attrs.indexOf(gKey)
						if (gIdx >= 0)
						{
							val rest = attrs.substring(gIdx + gKey.length)
							val end  = rest.indexOf('"')
							// Requiring end > 0 means an empty group-title="" keeps the current
							// group.
							if (end > 0) group = rest.substring(0, end)
						}
					}
				}
				s.startsWith("#")          -> continue
				else                       ->
				{
					val t = title.ifBlank { s.substringAfterLast('/') }
					items += PlaylistEntry(t, s, group)
					// Le titre et le groupe ne valent que pour l’entrée qui suit leur #EXTINF
					title = ""
					group = "IPTV"
				}
			}
		}
		return items
	}
}
