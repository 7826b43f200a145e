// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which the registry does not serve and
// whose native players (ijk/exo) cannot run here. The playback engine a player would use; the stand-in player does not decode.
package com.shuyu.gsyvideoplayer.player;

public interface IPlayerManager {
}
