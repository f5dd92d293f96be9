package ixdazo.jfreechart;

import java.util.Date;

import org.jfree.data.time.TimePeriod;

/**
 * The span of one task in the scheduling charts, in milliseconds. The viewers stretch a task by
 * changing start and end in place, and XYTaskDataset draws its bar from them.
 */
public class CpsDuration implements TimePeriod {

	public long start;
	public long end;

	public CpsDuration(long start, long end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public Date getStart() {
		return new Date(start);
	}

	@Override
	public Date getEnd() {
		return new Date(end);
	}

	@Override
	public int compareTo(Object o) {
		// Orders by start only, so spans with equal starts compare equal whatever their ends;
		// another TimePeriod class fails the cast.
		return Long.compare(start, ((CpsDuration) o).start);
	}
}
