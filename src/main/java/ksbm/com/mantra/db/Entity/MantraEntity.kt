/*
 * Room row for one mantra, with its details passed to the constructor and its play progress kept
 * in fields in the class body.
 */
package ksbm.com.mantra.db.Entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "mantra")
data class MantraEntity(var mantra_id:String,var title: String, var mantra_file:String="", var mantra_play_time:Int=0,var position:Int =0,var status:String="") {
    @PrimaryKey(autoGenerate = true) var id: Long = 0  // Room auto-generate the ID
    /**
     * Body properties are left out of the data class's equals, hashCode and copy.
     */
    var complete:Int=0
    var playcount:Int=0
}
