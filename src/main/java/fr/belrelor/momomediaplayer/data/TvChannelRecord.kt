package fr.belrelor.momomediaplayer.data

/** Représente une chaîne TV enregistrée.
 * @param url URL ou URI du flux multimédia à lire.
 * @param title Titre affiché à l’utilisateur pour la chaîne.
 * @param country Pays associé à la chaîne.
 * @param language Langue de diffusion.
 * @param category Catégorie déclarée.
 * @param logoUrl URL de l’image de logo.
 * @param tvgId Identifiant TVG.
 * @param isFavorite Vrai si placé dans la liste Favoris de l’utilisateur.
 */
data class TvChannelRecord(
    val url: String,
    val title: String,
    val country: String,
    val language: String,
    val category: String,
    val logoUrl: String,
    val tvgId: String,
    val isFavorite: Boolean
)
