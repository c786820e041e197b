/*
 * Holds one track for the song history list. The fetcher fills title, artist and small artwork URL
 * and leaves bigImageUrl and time empty.
 */
package com.melnetor.hd7b0be5;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
