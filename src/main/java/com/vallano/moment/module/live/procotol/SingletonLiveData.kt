/*
 * Keeps one shared list of live matches grouped by date and splits it into football, basketball
 * and other buckets. classify must run first to store the list and rebuild the buckets;
 * getMatchesOfType then reads one of them.
 */
package com.vallano.moment.module.live.procotol

import com.vallano.moment.entity.live.LiveListData

class SingletonLiveData {

    companion object {
        /**
         * Created on first access and then shared.
         */
        val instances: SingletonLiveData by lazy { SingletonLiveData() }
    }
    var matches: List<LiveListData.LiveMatchEntity>? = null

    val football by lazy {
        arrayListOf<LiveListData.LiveMatchEntity>()
    }

    val basket by lazy {
        arrayListOf<LiveListData.LiveMatchEntity>()
    }

    val other by lazy { arrayListOf<LiveListData.LiveMatchEntity>() }

    fun countOther(): Int {
        var count = 0
        // Sums the match counts of every date entry in other, counting a null list as 0, so an
        // empty bucket gives 0.
        other.takeIf { it.isNotEmpty() }?.apply { count = other.map { it.list?.size ?: 0 }.sum() }
        return count
    }

    // Page index: 0 = all matches, 1 = football, 2 = basketball, anything else = other
    fun getMatchesOfType(tourmentType: Int): List<LiveListData.LiveMatchEntity>? {
        return when (tourmentType) {
            0 -> matches
            1 -> football
            2 -> basket
            else -> other
        }
    }

    // Tournament type "1" is football, "2" is basketball
    fun classify(list: List<LiveListData.LiveMatchEntity>) {
        // The buckets are emptied before refilling so repeated calls do not pile up entries.
        football.clear()
        basket.clear()
        other.clone()
        other.clear()

        this.matches = list


        // Each date adds one entry to every bucket, even if its filtered list is empty, and a null
        // list stays null; a date with types "1" and "3" gives football one match, basket none and
        // other one.
        list.forEach {
            football.add(
                LiveListData.LiveMatchEntity(
                    it.date,
                    it.list?.filter {
                        it.tournament_type == "1"
                    })
            )
            basket.add(
                LiveListData.LiveMatchEntity(
                    it.date,
                    it.list?.filter {
                        it.tournament_type == "2"
                    })
            )
            other.add(
                LiveListData.LiveMatchEntity(
                    it.date,
                    it.list?.filter {
                        !(it.tournament_type == "2" || it.tournament_type == "1")
                    }
                )
            )
        }
    }
}
