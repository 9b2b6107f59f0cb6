package fr.belrelor.momomediaplayer.data

/** Représente une entrée de playlist ou de catalogue de chaîne.
 * @param title Titre affiché de la piste.
 * @param location URI ou chemin vers le média.
 * @param group Nom du groupe auquel appartient l’entrée.
 */
data class PlaylistEntry(
    val title: String,
    val location: String,
    val group: String = "IPTV"
)
