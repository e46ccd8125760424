/*
 * Classifies each ad clip of a playlist as preroll, midroll or postroll and numbers its position
 * within that type. Both maps are built once in the constructor from the playlist's base clips.
 * Afterwards every lookup is a plain map read keyed by SMIL index, and createAdInfo bundles the
 * index, slot and type into an AdInfoBean.
 */
package com.calbeto.pdk.ads.impl.core;

import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.util.log.debug.Debug;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistAdUtil {
    private Map<Integer, AdType> indexToTypeMap;
    private Map<Integer, Integer> indexToSlotIndexMap;
    private Playlist playlist;

    public PlaylistAdUtil(Playlist playlist) {
        indexToTypeMap = new HashMap<>();
        indexToSlotIndexMap = new HashMap<>();
        this.playlist = playlist;
        indexToTypeMap.clear();
        saveAdTypeMap(playlist.getBaseClips());
    }

    public AdType getAdType(int index) {
        return indexToTypeMap.get(index);
    }

    /**
     * The map value is unboxed to int, so an index with no entry, such as a non-ad clip, throws
     * NullPointerException after the debug line has logged null.
     */
    public int getIndexInAdType(int index) {
        Integer returnInt = indexToSlotIndexMap.get(index);
        Debug.get().debug(String.format(getClass().getSimpleName() + " getIndexInAdType called with %s and returning %s", index, returnInt));
        return returnInt;
    }

    /**
     * True when the following index has no recorded ad type, either because the next clip is not
     * an ad or because there is no next clip.
     */
    public boolean isLastAdInGroup(Clip clip) {
        return indexToTypeMap.get(clip.getClipIndex() + 1) == null;
    }

    private void saveAdTypeMap(List<BaseClip> baseClips) {
        //Ads before the first non-ad clip are prerolls, ads after the last non-ad clip are postrolls
        int i;
        for (i = 0; i < baseClips.size(); i++) {
            BaseClip baseClip = baseClips.get(i);
            if (!baseClip.isAd()) {
                break;
            }
            indexToTypeMap.put(baseClip.getSmilIndex(), AdType.PREROLL);
        }
        // If every clip is an ad, this loop walks the whole list and relabels all of them
        // POSTROLL, overwriting the PREROLL labels from the first loop.
        for (i = baseClips.size() -1 ; i >= 0; i--) {
            BaseClip baseClip = baseClips.get(i);
            if (!baseClip.isAd()) {
                break;
            }
            indexToTypeMap.put(baseClip.getSmilIndex(), AdType.POSTROLL);
        }
        // Each type keeps its own running counter. For ads at SMIL indices 0, 1, 3 and 5 with
        // content at 2 and 4, the types come out PREROLL, PREROLL, MIDROLL, POSTROLL and the slots
        // 0, 1, 0, 0.
        Map<AdType, Integer> adTypeToCurIndexMap = new EnumMap<>(AdType.class);
        for (AdType adType: AdType.values()) {
            adTypeToCurIndexMap.put(adType, 0);
        }
        //Everything should be put into the map now, midroll would be anything left over
        for (i = 0; i < baseClips.size(); i++) {
            BaseClip baseClip = baseClips.get(i);
            if (!baseClip.isAd()) {
                continue;
            }
            if (!indexToTypeMap.containsKey(baseClip.getSmilIndex()) && baseClip.isAd()) {
                indexToTypeMap.put(baseClip.getSmilIndex(), AdType.MIDROLL);
            }
            AdType adType = indexToTypeMap.get(baseClip.getSmilIndex());
            Integer curIndex = adTypeToCurIndexMap.get(adType);
            // Slot positions and types are both keyed by SMIL index.
            indexToSlotIndexMap.put(baseClip.getSmilIndex(), curIndex);
            adTypeToCurIndexMap.put(adType, curIndex + 1);
        }
    }

    public AdInfoBean createAdInfo(Clip clip) {
        AdInfoBean adInfoBean = new AdInfoBean();
        adInfoBean.setSmilIndex(clip.getClipIndex());
        // Uses getClipIndex here, while the BaseClip overload uses getSmilIndex; both feed the
        // same SMIL-keyed maps.
        adInfoBean.setSlotIndex(getIndexInAdType(clip.getClipIndex()));
        adInfoBean.setType(getAdType(clip.getClipIndex()));
        return adInfoBean;
    }

    public AdInfoBean createAdInfo(BaseClip clip) {
        AdInfoBean adInfoBean = new AdInfoBean();
        adInfoBean.setSmilIndex(clip.getSmilIndex());
        adInfoBean.setSlotIndex(getIndexInAdType(clip.getSmilIndex()));
        adInfoBean.setType(getAdType(clip.getSmilIndex()));
        return adInfoBean;
    }
}
