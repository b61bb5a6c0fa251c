/**
 * Runs the enemy side (index 1 of BattleState's fleet arrays) once per turn on an occupancy grid
 * read as 20 by 20. updateWorld clears BoardSolver.board, lets handleStuck act on units whose tick
 * counter has reached 3, stamps player units as negative cells and enemies as positive ones, then
 * rewrites each enemy's order in fleetData slots 10 to 13 (action, delay, target x, target y) by
 * its state in fleetStats slot 1, and finally increments every enemy's counter in fleetStats slot
 * 2. Within this class, only setAction changes a state, and it zeroes the counter.
 */
public final class PathController
{
	/**
	 * Waypoints are {x, y}. Each route ends on the next route's first point and route6 ends where
	 * route0 starts, so the seven routes chain into one closed loop that stepAlongRoute follows.
	 */
	private static final int[][] route0 =
	{
		{
			1, 2
		}, {
			2, 2
		}, {
			2, 1
		}, {
			3, 1
		}, {
			3, 0
		}, {
			4, 0
		}
	};
	private static final int[][] route1 =
	{
		{
			4, 0
		}, {
			4, 1
		}, {
			5, 1
		}, {
			6, 1
		}, {
			6, 0
		}, {
			7, 0
		}, {
			8, 0
		}
	};
	private static final int[][] route2 =
	{
		{
			8, 0
		}, {
			9, 0
		}, {
			10, 0
		}, {
			11, 0
		}, {
			11, 1
		}, {
			12, 1
		}, {
			13, 1
		}, {
			13, 2
		}, {
			13, 3
		}, {
			12, 3
		}
	};
	private static final int[][] route3 =
	{
		{
			12, 3
		}, {
			12, 4
		}, {
			11, 4
		}, {
			11, 5
		}, {
			11, 6
		}
	};
	private static final int[][] route4 =
	{
		{
			11, 6
		}, {
			12, 6
		}, {
			12, 5
		}, {
			13, 5
		}, {
			14, 5
		}, {
			15, 5
		}, {
			16, 5
		}, {
			17, 5
		}, {
			17, 6
		}
	};
	private static final int[][] route5 =
	{
		{
			17, 6
		}, {
			18, 6
		}, {
			19, 6
		}, {
			19, 5
		}, {
			19, 4
		}, {
			19, 3
		}, {
			19, 2
		}, {
			18, 2
		}, {
			17, 2
		}, {
			17, 1
		}, {
			16, 1
		}
	};
	private static final int[][] route6 =
	{
		{
			16, 1
		}, {
			16, 2
		}, {
			16, 3
		}, {
			15, 3
		}, {
			15, 4
		}, {
			14, 4
		}, {
			13, 4
		}, {
			12, 4
		}, {
			11, 4
		}, {
			10, 4
		}, {
			9, 4
		}, {
			8, 4
		}, {
			8, 5
		}, {
			7, 5
		}, {
			6, 5
		}, {
			5, 5
		}, {
			4, 5
		}, {
			3, 5
		}, {
			3, 4
		}, {
			2, 4
		}, {
			1, 4
		}, {
			1, 3
		}, {
			1, 2
		}
	};

	public static final void updateWorld(int turn)
	{
		// The grid is rebuilt before any handler runs, so isFree and seekNearestPlayer see positions
		// from this tick. Player cells are negative and enemy cells positive.
		BoardSolver.resetBuffers();
		for(int j = 0; j < BoardSolver.board.length; j++)
			MathUtil.fill(BoardSolver.board[j], (byte)0);

		// Runs before units are stamped, so a state it resets already applies in this turn's
		// switch.
		handleStuck();
		// Player units are marked with negative values on the grid.
		for(int k = 0; k < BattleState.fleetCounts[0]; k++)
		{
			byte x = BattleState.fleetData[0][k][0];
			byte y = BattleState.fleetData[0][k][1];
			// The stored value is slot 8 negated; seekNearestPlayer finds player cells by their
			// sign.
			BoardSolver.board[y][x] = (byte)-BattleState.fleetData[0][k][8];
		}
		// Enemy units are marked before any of them chooses a step.
		for(int l = 0; l < BattleState.fleetCounts[1]; l++)
			BoardSolver.board[BattleState.fleetData[1][l][1]][BattleState.fleetData[1][l][0]] = BattleState.fleetData[1][l][8];

		for(int l = 0; l < BattleState.fleetCounts[1]; l++)
		{
			// Order is cleared to action 0 with no delay or target; states that set nothing leave
			// it so.
			BattleState.fleetData[1][l][10] = 0;
			BattleState.fleetData[1][l][11] = -1;
			BattleState.fleetData[1][l][12] = -1;
			BattleState.fleetData[1][l][13] = -1;
			byte x = BattleState.fleetData[1][l][0];
			byte y = BattleState.fleetData[1][l][1];
			switch(getState(l))
			{
			default:
				break;

			case 0:
				// Only units whose slot 0 is 8 patrol; route index -1 in slot 8 means off-route,
				// so the nearest route is sought.
				if(BattleState.fleetStats[1][l][0] == 8)
				{
					if(BattleState.fleetStats[1][l][8] == -1)
						returnToRoute(l);
					else
						stepAlongRoute(l);
				}
				break;

			case 1:
				// A slot-0-8 unit put in state 1 picks a step on its first turn (counter 0,
				// missionIndex below 4), gets action 10 at counters 1 and 2, and at 3 handleStuck
				// moves it to state 4 or 0.
				if(getCounter(l) == 0 && BattleState.fleetStats[1][l][0] == 8)
				{
					if(BattleState.missionIndex < 4)
						chooseStep(l);
				} else
				{
					BattleState.fleetData[1][l][10] = 10;
				}
				break;

			case 3:
			case 2:
				seekNearestPlayer(l, 60);
				break;

			case 4:
				BattleState.fleetData[1][l][10] = 8;
				BattleState.fleetData[1][l][12] = x;
				BattleState.fleetData[1][l][13] = y;
				break;
			}
		}

		tickAll();
	}

	private static void stepAlongRoute(int fleet)
	{
		byte x = BattleState.fleetData[1][fleet][0];
		byte y = BattleState.fleetData[1][fleet][1];
		byte routeIndex = BattleState.fleetStats[1][fleet][8];
		int path[][] = getRoute(routeIndex);
		// Finds the waypoint on the unit's cell and targets the next one with action 11 and base
		// delay 50; at a route's last point, slot 8 moves to the next route mod 7 and its point 1
		// is targeted, as point 0 is the current cell. Off every waypoint, no order is set.
		int j = 0;
		do
		{
			if(j >= path.length)
				break;
			if(x == path[j][0] && y == path[j][1])
			{
				if(j < path.length - 1)
				{
					setTarget(fleet, 11, 50, path[j + 1][0], path[j + 1][1]);
				} else
				{
					int nextRoute = (routeIndex + 1) % 7;
					BattleState.fleetStats[1][fleet][8] = (byte)nextRoute;
					int nextPath[][] = getRoute(nextRoute);
					setTarget(fleet, 11, 50, nextPath[1][0], nextPath[1][1]);
				}
				break;
			}
			j++;
		} while(true);
	}

	private static void returnToRoute(int fleet)
	{
		int nearest[] = findNearestRoute(fleet);
		// A -1 in any slot means no route point qualified, so the order stays cleared.
		if(nearest[0] > -1 && nearest[1] > -1 && nearest[2] > -1)
		{
			setTarget(fleet, 11, 50, nearest[1], nearest[2]);
			BattleState.fleetStats[1][fleet][8] = (byte)nearest[0];
		}
	}

	private static int[][] getRoute(int index)
	{
		int route[][] = null;
		switch(index)
		{
		default:
			break;

		case 0:
			route = route0;
			break;

		case 1:
			route = route1;
			break;

		case 2:
			route = route2;
			break;

		case 3:
			route = route3;
			break;

		case 4:
			route = route4;
			break;

		case 5:
			route = route5;
			break;

		case 6:
			route = route6;
			break;
		}
		return route;
	}

	// Returns {route index, next x, next y} of the closest route point, or -1s.
	private static int[] findNearestRoute(int fleet)
	{
		int best = 0x7fffffff;
		int result[] =
		{
			-1, -1, -1
		};
		for(int k = 0; k < 7; k++)
		{
			byte x = BattleState.fleetData[1][fleet][0];
			byte y = BattleState.fleetData[1][fleet][1];
			int path[][] = getRoute(k);
			// Each route's last point is skipped as it repeats the next route's first; dist > 0
			// excludes a point on the unit's own cell, and ties keep the earlier route and point.
			for(int l = 0; l < path.length - 1; l++)
			{
				int pointX = path[l][0];
				int pointY = path[l][1];
				int dist = (x - pointX) * (x - pointX) + (y - pointY) * (y - pointY);
				if(dist > 0 && dist < best)
				{
					result[0] = k;
					if(pointX == x && pointY == y)
					{
						result[1] = path[l + 1][0];
						result[2] = path[l + 1][1];
					} else
					{
						result[1] = pointX;
						result[2] = pointY;
					}
					best = dist;
				}
			}

		}

		return result;
	}

	// Picks one free neighbouring cell away from the target, preferring the x axis.
	private static final void chooseStep(int fleet)
	{
		byte x = BattleState.fleetData[1][fleet][0];
		byte y = BattleState.fleetData[1][fleet][1];
		byte targetIndex = BattleState.fleetStats[1][fleet][3];
		int nextX = x;
		int nextY = y;
		byte targetX;
		byte targetY;
		// Slot 3 names a player fleet to move away from; -1 falls back to the nearest of the four
		// playerUnits entries, whose slots 1 and 2 hold x and y.
		if(targetIndex > -1)
		{
			targetX = BattleState.fleetData[0][targetIndex][0];
			targetY = BattleState.fleetData[0][targetIndex][1];
		} else
		{
			int best = 0x7fffffff;
			int nearest = -1;
			for(int u = 0; u < 4; u++)
			{
				byte unitX = BattleState.playerUnits[u][1];
				byte unitY = BattleState.playerUnits[u][2];
				int dist = (unitX - nextX) * (unitX - nextX) + (unitY - nextY) * (unitY - nextY);
				if(dist < best)
				{
					best = dist;
					nearest = u;
				}
			}

			targetX = BattleState.playerUnits[nearest][1];
			targetY = BattleState.playerUnits[nearest][2];
		}
		// The two x tests exclude each other, and y moves only if x did not, so at most one step;
		// blocked cells leave the unit in place. From (5,5) away from (7,5), a free (4,5) is
		// chosen.
		if(x < targetX && x > 0 && isFree(nextX - 1, nextY))
			nextX = x - 1;
		if(x > targetX && x < 19 && isFree(nextX + 1, nextY))
			nextX = x + 1;
		if(y < targetY && y > 0 && nextX == x && isFree(nextX, nextY - 1))
			nextY = y - 1;
		if(y > targetY && y < 19 && nextX == x && isFree(nextX, nextY + 1))
			nextY = y + 1;
		BattleState.fleetData[1][fleet][10] = 9;
		BattleState.fleetData[1][fleet][12] = (byte)nextX;
		BattleState.fleetData[1][fleet][13] = (byte)nextY;
		// Clearing the route index makes a later return to state 0 call returnToRoute.
		BattleState.fleetStats[1][fleet][8] = -1;
	}

	public static final void alertUnits(int playerFleet)
	{
		for(int j = 0; j < BattleState.fleetCounts[1]; j++)
		{
			byte x = BattleState.fleetData[1][j][0];
			byte y = BattleState.fleetData[1][j][1];
			byte targetX = BattleState.fleetData[0][playerFleet][0];
			byte targetY = BattleState.fleetData[0][playerFleet][1];
			// Enemies within two cells on both axes react: state 4 units only within one cell,
			// switching at random to state 1 or 2 aimed at playerFleet; state 0 units switch to
			// state 1.
			if((x == targetX || x == targetX + 1 || x == targetX - 1 || x == targetX + 2 || x == targetX - 2) && (y == targetY || y == targetY + 1 || y == targetY - 1 || y == targetY + 2 || y == targetY - 2))
				if(getState(j) == 4)
				{
					if((x == targetX || x == targetX + 1 || x == targetX - 1) && (y == targetY || y == targetY + 1 || y == targetY - 1))
						setAction(j, GameScreen.randomInt(2) <= 0 ? 1 : 2, playerFleet);
				} else
				if(getState(j) == 0)
					setAction(j, 1, playerFleet);
		}

	}

	private static final void handleStuck()
	{
		for(int i = 0; i < BattleState.fleetCounts[1]; i++)
			if(getCounter(i) >= 3)
				handleStuckUnit(i);

	}

	private static final void handleStuckUnit(int fleet)
	{
		// States 1 and 2 fall back to state 4 if slot 0 is below 8, else to state 0; states 0, 3
		// and 4 only have their counter reset, so they wait three more ticks.
		switch(getState(fleet))
		{
		default:
			break;

		case 2:
		case 1:
			setAction(fleet, BattleState.fleetStats[1][fleet][0] < 8 ? 4 : 0, -1);
			break;

		case 0:
		case 4:
		case 3:
			tickUnit(fleet, true);
			break;
		}
	}

	private static final void setAction(int fleet, int state, int targetFleet)
	{
		// Indexes past the enemy count are ignored, as in getState and getCounter, which read them
		// as 0.
		if(fleet < BattleState.fleetCounts[1])
		{
			BattleState.fleetStats[1][fleet][1] = (byte)state;
			BattleState.fleetStats[1][fleet][3] = (byte)targetFleet;
			tickUnit(fleet, true);
		}
	}

	private static final int getState(int fleet)
	{
		if(fleet < BattleState.fleetCounts[1])
			return BattleState.fleetStats[1][fleet][1];
		else
			return 0;
	}

	private static final void tickAll()
	{
		for(int i = 0; i < BattleState.fleetCounts[1]; i++)
			tickUnit(i, false);

	}

	private static final void tickUnit(int fleet, boolean reset)
	{
		if(fleet < BattleState.fleetCounts[1])
			if(reset)
				BattleState.fleetStats[1][fleet][2] = 0;
			else
				BattleState.fleetStats[1][fleet][2]++;
	}

	private static final int getCounter(int fleet)
	{
		if(fleet < BattleState.fleetCounts[1])
			return BattleState.fleetStats[1][fleet][2];
		else
			return 0;
	}

	private static final boolean isFree(int x, int y)
	{
		// Off-grid cells count as blocked, so callers need no bounds checks.
		if(x >= 0 && y >= 0 && x < 20 && y < 20)
			return BoardSolver.board[y][x] == 0;
		else
			return false;
	}

	private static final void setActionAt(int fleet, int action, int delay)
	{
		if(fleet < BattleState.fleetCounts[1])
			setTarget(fleet, action, delay, BattleState.fleetData[1][fleet][0], BattleState.fleetData[1][fleet][1]);
	}

	private static final void setTarget(int fleet, int action, int baseDelay, int targetX, int targetY)
	{
		if(fleet < BattleState.fleetCounts[1])
		{
			// Delay is baseDelay plus GameScreen.randomInt(10), clamped to 10..100: base 50 with 3
			// gives 53. All four values are stored as bytes.
			int delay = MathUtil.max(10, MathUtil.min(100, baseDelay + GameScreen.randomInt(10)));
			BattleState.fleetData[1][fleet][10] = (byte)action;
			BattleState.fleetData[1][fleet][11] = (byte)delay;
			BattleState.fleetData[1][fleet][12] = (byte)targetX;
			BattleState.fleetData[1][fleet][13] = (byte)targetY;
		}
	}

	// Targets the closest grid cell holding a player unit.
	private static final void seekNearestPlayer(int fleet, int delay)
	{
		int best = 0x7fffffff;
		int targetX = -1;
		int targetY = -1;
		byte x = BattleState.fleetData[1][fleet][0];
		byte y = BattleState.fleetData[1][fleet][1];
		for(int row = 0; row < 20; row++)
		{
			for(int col = 0; col < 20; col++)
				if(BoardSolver.board[row][col] < 0)
				{
					int dist = (x - col) * (x - col) + (y - row) * (y - row);
					if(dist < best)
					{
						best = dist;
						targetX = col;
						targetY = row;
					}
				}

		}

		setTarget(fleet, 6, delay, targetX, targetY);
	}

	public static void resetNearGoal()
	{
		for(int i = 0; i < BattleState.fleetCounts[1]; i++)
		{
			byte x = BattleState.fleetData[1][i][0];
			byte y = BattleState.fleetData[1][i][1];
			for(int j = 0; j < 4; j++)
			{
				byte unitX = BattleState.playerUnits[j][1];
				byte unitY = BattleState.playerUnits[j][2];
				// An enemy in state 0 or 4 next to any playerUnits entry, diagonals included, goes
				// to state 1 with no target, so chooseStep moves it away from the nearest entry.
				if((x == unitX || x == unitX + 1 || x == unitX - 1) && (y == unitY || y == unitY + 1 || y == unitY - 1) && (getState(i) == 0 || getState(i) == 4))
					setAction(i, 1, -1);
			}

		}

	}

	public static void advanceAll()
	{
		// Every slot-0-8 enemy gets action 2 at its own cell, then BattleState.garrisonFreeSite is
		// called five times.
		for(int i = 0; i < BattleState.fleetCounts[1]; i++)
			if(BattleState.fleetStats[1][i][0] == 8)
				setActionAt(i, 2, 50);

		for(int j = 0; j < 5; j++)
			BattleState.garrisonFreeSite();

	}
}
