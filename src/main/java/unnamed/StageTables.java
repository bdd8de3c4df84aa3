/*
 * Constant tables of stage parameters, shared through an interface. stageIndexes, cellOffsets,
 * damageValues, priceValues, timeLimits and levelCodes have eleven entries each; every other table
 * has five.
 */
package unnamed;

public interface StageTables
{

/**
 * Holds 0 through 10 in order, so stageIndexes[i] equals i.
 */
public static final int[] stageIndexes = {
	0, 1, 2, 3, 4,
	5, 6, 7, 8, 9,
	10
};
public static final int[] bonusIds = {
	11, 12, 13, 14, 15
};
public static final int[] flagIds = {
	1, 4, 5, 8, 9
};
/**
 * Each row holds two values from 0 to 2, as do the rows of pathSteps and moveDeltas.
 */
public static final int[][] cellOffsets = new int[][] {
	{0, 0},
	{1, 1},
	{2, 2},
	{0, 1},
	{1, 2},
	{2, 0},
	{0, 2},
	{2, 1},
	{1, 0},
	{2, 2},
	{2, 0}
};
public static final int[][] pathSteps = new int[][] {
	{0, 1},
	{1, 1},
	{0, 1},
	{1, 1},
	{2, 1}
};
public static final int[][] moveDeltas = new int[][] {
	{1, 1},
	{1, 2},
	{2, 0},
	{1, 0},
	{2, 2}
};
public static final int[] damageValues = {
	5, 0, 5, 5, 10,
	5, 10, 10, 5, 10,
	10
};
public static final int[] speedValues = {
	0, 5, 10, 10, 5
};
public static final int[] scoreValues = {
	10, 10, 10, 10, 10
};
public static final int[] priceValues = {
	35000, 35000, 35000, 35000, 35000,
	35000, 35000, 35000, 35000, 43000,
	60000
};
public static final int[] costValues = {
	35000, 35000, 35000, 35000, 43000
};
/**
 * The final entry is 0, unlike the other ten.
 */
public static final int[] timeLimits = {
	18000, 17000, 17500, 15500, 17000,
	21000, 20000, 17500, 19500, 22000,
	0
};
public static final int[] healthValues = {
	13500, 14000, 17000, 20000, 26000
};
public static final int[] rewardValues = {
	6600, 5500, 8600, 5500, 7600
};
public static final int[] delayValues = {
	4200, 8000, 8000, 7600, 8000
};
public static final int[] weightValues = {
	5400, 3000, 5400, 7200, 6600
};
public static final int[] levelCodes = {
	1, 2, 3, 2, 3,
	1, 3, 1, 2, 1,
	6
};

public static final int[] slotCounts = {
	4, 4, 4, 4, 4
};
public static final int[] frameDelays = {
	5, 5, 5, 6, 6
};

}
