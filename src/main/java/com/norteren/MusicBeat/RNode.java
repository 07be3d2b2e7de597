package com.norteren.MusicBeat;

/**
 * One note node; all three values are held as unparsed strings.
 */
public class RNode {

	// 节点出现的拍
	String timestamp;
	// 节点的水平位置
	String position;
	// 节点持续的时间
	String duration;

}
