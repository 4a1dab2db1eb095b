/*
 * Holds the descriptive details of a movie, such as its title, rating, genres, cast, age rating,
 * images and trailer key, with most text fields nullable.
 */
package com.brilato.coldplayer.data.metadata

data class MovieMetadata(
    val imdbId: String?,
    val name: String,
    val description: String?,
    val rating: String?,
    val year: String?,
    val genres: List<String>,
    val director: String?,
    val cast: List<String>,
    val adult: Boolean,
    val ageRating: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val trailerKey: String?
)
