/*
 * Room queries over the mantra table that drive a play queue in position order. Rows with
 * complete=0 are still pending, and the first of them is the current mantra. Each row's playcount
 * and complete flag track its progress until resetAllMantra clears them for every row.
 */
package ksbm.com.mantra.db.Dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import ksbm.com.mantra.db.Entity.MantraEntity

@Dao
interface MantraDao {
    @Insert
    fun insertAll(mantras:List<MantraEntity>)

    @Query("SELECT * FROM mantra where complete=0 order by position asc")
    fun getAllMantra() : List<MantraEntity>

    /**
     * Returns null when every row is complete or the table is empty, and the player service treats
     * that as the end of the cycle.
     */
    @Query("SELECT * FROM mantra where complete=0 order by position asc limit 1")
    fun getMantra() : MantraEntity?

    @Query("SELECT title || ' - ' || mantra_play_time || '- times'  FROM mantra order by position asc")
    fun getAllTitle() : List<String>

    @Query("DELETE FROM mantra")
    fun deleteAll()

    @Query("update mantra set complete =1 where mantra_id=:id")
    fun completeMatra(id:String)

    @Query("select mantra_play_time from mantra where mantra_id=:id")
    fun getMantraCount(id:String):Int

    @Query("select playcount from mantra where mantra_id=:id")
    fun getcurrentCount(id:String):Int

    @Query("update mantra set playcount =:count where mantra_id=:id")
    fun updateMatracount(id:String,count:Int)

    @Query("update mantra set complete =0,playcount=0")
    fun resetAllMantra()

    @Query("update mantra set mantra_play_time =:count where id=:id")
    fun updateMatraPlaytime(id:Long,count:Int)
}
