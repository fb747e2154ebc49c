/*
 * Keeps objects in a growable array whose logical size (m_nSize) is tracked apart from its
 * capacity (m_pObj.length), together with a sort-direction flag (m_nSort). Elements are compared
 * by casting them to Comparator and calling compare(self, other), or by casting them to
 * ITCacheArrayEntry for the date, user-name and place orderings. Add and InsertByDate use a binary
 * search to find a slot, then call Insert, which shifts elements and grows the array. Insert and
 * SetAt clear the sort flag, so callers that keep the order save and restore it. Sorting builds a
 * permutation of positions with an explicit-stack quicksort, falling back to insertion sort on
 * short ranges, and then copies the objects into a new array in that order. Every public instance
 * method apart from the constructors is synchronized on the instance.
 */
package sydavex;

import java.util.Comparator;
import java.util.Date;
import java.util.Random;

public class ManageCacheArray implements ITArchiveChatDataConstants
{
/**
 * m_nSize counts the used slots, starting at index 0. m_nGrowBy is the step by which capacity
 * rises. m_nSort is 0 when the order is unknown, positive for ascending and negative for
 * descending, as judged by the elements' compare.
 */
int m_nSize, m_nGrowBy, m_nSort;
/**
 * Backing storage, null until the first allocation. Slots from m_nSize up to length-1 are spare
 * capacity, and Remove and Pop do not null them.
 */
Object[] m_pObj;
/**
 * Shared by all instances and writable from outside. Find does a linear scan below
 * nSearchThreshold elements, and the sorts use insertion sort when nRight-nLeft is below
 * nSortThreshold, which covers ranges of up to 8 elements.
 */
public static int nSearchThreshold = 8, nSortThreshold = 8;

static Random randomGen;
static
{
	// Seeded from the current time in milliseconds, so pivot choices differ from run to run.
	randomGen = new Random((new Date()).getTime());
}
 
   	public final static int GetRandomInt (int intBound)
   	{
      		// The generator is shared by every instance, so locking on it serializes pivot picks
      		// across threads that sort different arrays.
      		synchronized (randomGen)
	        {
                        // Returns a value from 0 to intBound-1, and intBound must be positive. The
                        // sorts pass Integer.MAX_VALUE and reduce the result with %.
                        return randomGen.nextInt (intBound);
		}
       	}

/**
 * No storage is allocated here. The first Insert or SetSize creates it, using a grow step of 64.
 */
public	ManageCacheArray()
{
	m_nSize = 0;
	m_nGrowBy = 64;
	m_nSort = 0;
	m_pObj = null;
}

public	ManageCacheArray(Object[] theArr, int nGrow)
{
	m_nSize = 0;
	m_nGrowBy = 64;
	m_nSort = 0;
	m_pObj = null;
	// SetSize rounds the capacity up to the next multiple of nGrow above the length. For example,
	// 10 elements with nGrow 64 give 64 slots. If nGrow is 0 or less, SetSize returns without
	// allocating and m_nSize stays 0, so the copy loop does nothing.
	SetSize(theArr.length, nGrow);
	for (int i = 0; i < m_nSize; i ++)
		m_pObj[i] = theArr[i];
}

// only scans up to the first empty slot; the array is left unchanged
public final synchronized void compressArray()
{
	int nIndex = 0;
	while(nIndex < m_pObj.length)
	{
		if(m_pObj[nIndex] != null)
			nIndex++;
		else
			break;
	}
}

/**
 * Scans the whole capacity rather than only m_nSize slots, and updates the first entry whose
 * getIdentifier() equals nCacheId. Every non-null slot must therefore be an ITCacheArrayEntry, or
 * the cast throws.
 */
public final synchronized void updateCachedData(String strCacheUniqueID, int nCacheId)
{
	if(m_pObj == null || m_nSize == 0)
	{
		// When the array is null it gets m_nGrowBy slots. When m_nSize is 0 it is replaced by a
		// fresh empty array of the same length, or one step longer if it was full. In either case
		// the search below finds no match.
		int Grow = (m_pObj == null ? m_nGrowBy : (m_nSize < m_pObj.length ? m_pObj.length : (m_nGrowBy + m_pObj.length)));
		m_pObj = new Object[Grow];
	}
	int nIndex = 0;
	while(nIndex < m_pObj.length)
	{
		if((m_pObj[nIndex] != null) && 
			(((ITCacheArrayEntry) m_pObj[nIndex]).getIdentifier() == nCacheId))
		{
			ITCacheArrayEntry cacheArrayEntry = (ITCacheArrayEntry) m_pObj[nIndex];
			cacheArrayEntry.setNotesUniqueId(strCacheUniqueID);
			m_pObj[nIndex] = cacheArrayEntry;
			break;
		}
		nIndex++;
	}
}

/**
 * Copies the first pCachedArr.length slots of the backing array, including spare ones past
 * m_nSize. The caller's array must be no longer than the capacity, or the copy goes out of bounds.
 */
public final synchronized void loadCurrentCachedData(Object[] pCachedArr)
{
	for(int nIndex=0; nIndex<pCachedArr.length; nIndex++)
		pCachedArr[nIndex] = m_pObj[nIndex];
}

/**
 * Only calls Sort when the value differs. Sort itself returns early when both signs match, so
 * going from 1 to 2 leaves m_nSort at 1. Passing 0 on a non-empty array also leaves the flag
 * unchanged.
 */
public final synchronized void SetSort(int nSort)
{
	if (nSort != m_nSort)
		Sort(nSort);
}

public final synchronized int GetSize()
{
	return m_nSize;
}

/**
 * A negative size or a non-positive grow step is ignored. Growing the size clears the sort flag
 * because the new slots have no known order.
 */
public final synchronized void SetSize(int nNewSize, int nGrowBy)
{
	if (nNewSize < 0 || nGrowBy <= 0)
		return;

	if(nNewSize > m_nSize)
		m_nSort = 0;

	m_nGrowBy = nGrowBy;
	int nLeft;
		nLeft = m_pObj == null ? 0 : m_pObj.length;

	// Keeps the current array when the new size fits and no more than one grow step would be
	// spare. For example, with capacity 128 and grow 64, sizes 64 to 128 reuse it, while size 10
	// reallocates to 64 slots.
	if (nNewSize >= nLeft - m_nGrowBy && nNewSize <= nLeft)
		m_nSize = nNewSize;
	else
	{
		// Copies the smaller of the old and new sizes, so shrinking drops the tail and growing
		// keeps every old element.
		int nCopy = nNewSize > m_nSize ? m_nSize : nNewSize;
		m_nSize = nNewSize;
		// Leaves capacity strictly above the size. For example, size 64 with grow 64 gives
		// (1+1)*64 = 128 slots.
		nLeft = ((m_nSize / m_nGrowBy) + 1) * m_nGrowBy;
		Object[] pObject = new Object[nLeft];
		if (nCopy > 0)
			System.arraycopy(m_pObj, 0, pObject, 0, nCopy);
		m_pObj = pObject;
	}
}

/**
 * Returns the live backing array, whose length is the capacity and not the size. Insert, Sort and
 * SetSize may later replace it, after which this reference no longer reflects the contents.
 */
public final synchronized Object[] GetDataPtr()
{
	return m_pObj;
}

/**
 * Locate gives the position that keeps the current order, and Insert resets m_nSort, so the flag
 * is saved and put back. When the array is unsorted, Locate returns m_nSize and the object is
 * appended.
 */
public final synchronized int Add(Object theObj)
{
	int nSort = m_nSort;
	int nResult = Locate(theObj);
	Insert(nResult, theObj);
	m_nSort = nSort;
	return nResult;
}

/**
 * Always appends. Through Insert, this leaves m_nSort at 0.
 */
public final synchronized int AddSequential(Object theObj)
{
	int nResult = m_nSize;
	Insert(nResult, theObj);
	return nResult;
}

/**
 * Finds the slot with compareByDate in ascending order whatever m_nSort holds, then restores the
 * previous m_nSort value after Insert clears it.
 */
public final synchronized int InsertByDate(Object theObj)
{
	int nSort = m_nSort;
	int nResult = LocateForInsertByDate(theObj);
	Insert(nResult, theObj);
	m_nSort = nSort;
	return nResult;
}

// for binary search
public final synchronized int Locate(Object theObj)
{
	int lowSearchPoint = 0, highSearchPoint=0, searchPoint=0;

	if (m_nSort == 0 || m_nSize == 0)
		return m_nSize;
    
    Comparator currObj = (Comparator)theObj;
	
    highSearchPoint = m_nSize - 1;
	// Narrows the [low, high] bracket until the two are adjacent or equal. The checks after the
	// loop then choose low, high or high+1.
	while (highSearchPoint - lowSearchPoint > 1)
	{
		searchPoint = (highSearchPoint + lowSearchPoint) / 2;
		if(m_nSort > 0)
		{
            		if(currObj.compare(currObj, m_pObj[searchPoint]) < 0)
				highSearchPoint = searchPoint;
			else
				lowSearchPoint = searchPoint;
		}
		else
		{
            		if(currObj.compare(currObj, m_pObj[searchPoint]) > 0)
				highSearchPoint = searchPoint;
			else
				lowSearchPoint = searchPoint;
		}
	}
	if(m_nSort > 0)
	{
        	if(currObj.compare(currObj, m_pObj[lowSearchPoint]) < 0)
			return lowSearchPoint;
        	if(currObj.compare(currObj, m_pObj[highSearchPoint]) < 0)
			return highSearchPoint;
		return (highSearchPoint + 1);
	}
	else
	{
        	if(currObj.compare(currObj, m_pObj[lowSearchPoint]) > 0)
			return lowSearchPoint;
        	if(currObj.compare(currObj, m_pObj[highSearchPoint]) > 0)
			return highSearchPoint;
		return (highSearchPoint + 1);
	}
}

// for binary search, always in ascending date order
public final synchronized int LocateForInsertByDate(Object theObj)
{
	int lowSearchPoint = 0, highSearchPoint=0, searchPoint=0;
	// nDirection is fixed at 1, so the ascending branches are the ones taken.
	int nDirection = 1;

	if (m_nSize == 0)
		return m_nSize;
    
    // theObj must be an ITCacheArrayEntry, and the stored elements are ordered with its
    // compareByDate.
    ITCacheArrayEntry currObj = (ITCacheArrayEntry)theObj;
	
    highSearchPoint = m_nSize - 1;
	while (highSearchPoint - lowSearchPoint > 1)
	{
		searchPoint = (highSearchPoint + lowSearchPoint) / 2;
		if(nDirection > 0)
		{
            		if(currObj.compareByDate(currObj, m_pObj[searchPoint]) < 0)
				highSearchPoint = searchPoint;
			else
				lowSearchPoint = searchPoint;
		}
		else
		{
            		if(currObj.compareByDate(currObj, m_pObj[searchPoint]) > 0)
				highSearchPoint = searchPoint;
			else
				lowSearchPoint = searchPoint;
		}
	}
	if(nDirection > 0)
	{
        	if(currObj.compareByDate(currObj, m_pObj[lowSearchPoint]) < 0)
			return lowSearchPoint;
        	if(currObj.compare(currObj, m_pObj[highSearchPoint]) < 0)
			return highSearchPoint;
		return (highSearchPoint + 1);
	}
	else
	{
        	if(currObj.compareByDate(currObj, m_pObj[lowSearchPoint]) > 0)
			return lowSearchPoint;
        	if(currObj.compareByDate(currObj, m_pObj[highSearchPoint]) > 0)
			return highSearchPoint;
		return (highSearchPoint + 1);
	}
}

/**
 * Returns the index of an element that compare reports as equal, or -1. The linear path returns
 * the first such match. The binary path can return any match within a run of equal elements.
 */
public final synchronized int Find(Object theObj)
{
	// With storage present but m_nSize 0, the linear loop below simply returns -1.
	if (m_pObj == null)
		return -1;
    
    Comparator currObj = (Comparator)theObj;

	if (m_nSort == 0 || m_nSize < nSearchThreshold)
	{
		// for small or unsorted array, use linear search
		int nCount = 0;
		while (nCount < m_nSize)
		{
            		if (currObj.compare(currObj, m_pObj[nCount]) == 0)
				return nCount;
			++nCount;
		}
		return -1;
	}

	// binary search
    	if (currObj.compare(currObj, m_pObj[0]) == 0)
		return 0;
    	if (currObj.compare(currObj, m_pObj[m_nSize-1]) == 0)
		return m_nSize-1;

	// The loop only probes midpoints strictly between low and high, so the two end positions must
	// be checked beforehand. For example, with 8 elements the first probe is index 3.
	int lowSearchPoint = 0;
	int highSearchPoint = m_nSize - 1;
	int searchPoint;
	while (highSearchPoint - lowSearchPoint > 1)
	{
		searchPoint = (highSearchPoint + lowSearchPoint) / 2;
        	if (currObj.compare(currObj, m_pObj[searchPoint]) == 0)
			return searchPoint;
		// Ascending order moves low up when the target is greater. Descending order moves low up
		// when the target is smaller.
		if (m_nSort > 0)
		{
            		if (currObj.compare(currObj, m_pObj[searchPoint]) > 0)
				lowSearchPoint = searchPoint;
			else
				highSearchPoint = searchPoint;
		}
		else
		{
            		if (currObj.compare(currObj, m_pObj[searchPoint]) < 0)
				lowSearchPoint = searchPoint;
			else
				highSearchPoint = searchPoint;
		}
	}
	return -1;
}

/**
 * Accepts indexes 0 to m_nSize inclusive and returns -1 otherwise. It clears m_nSort because the
 * caller may break the order.
 */
public final synchronized int Insert(int nIndex, Object theObj)
{
	if (nIndex < 0 || nIndex > m_nSize)
		return -1;

	m_nSort = 0;
	// The fast path covers appending while spare capacity remains, and writes in place without
	// copying.
	if (nIndex == m_nSize && (m_pObj!=null && nIndex < m_pObj.length))
	{
		m_pObj[nIndex] = theObj;
	}
	else
	{
		int rLeft;

		// A middle insert with spare room reuses the same length in a new array, while a full
		// array grows by one step. For example, with size and capacity both 64, inserting at 10
		// creates 128 slots, copies [0,10) and moves [10,64) to [11,65).
		rLeft = m_pObj == null ? m_nGrowBy : m_nSize < m_pObj.length ? m_pObj.length : m_pObj.length + m_nGrowBy;
		Object[] pObj = new Object[rLeft];
		pObj[nIndex] = theObj;
		if (m_pObj != null)
		{
			if (nIndex > 0)
				System.arraycopy (m_pObj, 0, pObj, 0, nIndex);
			if (nIndex < m_nSize)
				System.arraycopy (m_pObj, nIndex, pObj, nIndex + 1, m_nSize - nIndex);
		}
		m_pObj = pObj;
	}

	++m_nSize;
	return nIndex;
}

/**
 * Shifts the tail one place left and returns the new size, not the index, or -1 when out of range.
 * Capacity never shrinks. For example, removing index 1 of 5 moves elements 2..4 to 1..3 and
 * leaves size 4.
 */
public final synchronized int Remove(int nIndex)
{
	if (nIndex < 0 || nIndex >= m_nSize)
		return -1;

	int nLeft = m_nSize - nIndex - 1;
	if (nLeft > 0)
	{
		Object[] pObj = new Object[nLeft];
		System.arraycopy (m_pObj, nIndex + 1, pObj, 0, nLeft);
		System.arraycopy (pObj, 0, m_pObj, nIndex, nLeft);
	}

	--m_nSize;
	return m_nSize;
}

/**
 * Returns null out of range, which callers cannot tell apart from a stored null.
 */
public final synchronized Object GetAt(int nIndex)
{
	if (nIndex < 0 || nIndex >= m_nSize)
		return null;
	return m_pObj[nIndex];
}

public final synchronized int SetAt(int nIndex, Object theObj)
{
	if (nIndex < 0 || nIndex >= m_nSize)
		return -1;
	// An overwritten slot may break the existing order, so the flag is cleared.
	m_nSort = 0;
	m_pObj[nIndex] = theObj;
	return nIndex;
}

public final synchronized void Push(Object theObj)
{
	// Pairs with Pop, so the sort routines can use an instance as a stack of Integer bounds.
	Insert(m_nSize, theObj);
}

public final synchronized Object Pop()
{
	// Removing only the last element keeps any existing order, so m_nSort is left alone.
	if (m_nSize == 0)
		return null;
	--m_nSize;
	return m_pObj[m_nSize];
}

// Normal Sort
public final synchronized void Sort(int nSort)
{
	// An empty array just records the requested direction. A request matching the current sign, or
	// a request of 0, returns without sorting.
	if (m_nSize == 0)
	{
		m_nSort = nSort;
		return;
	}
	if (nSort > 0 && m_nSort > 0)
		return;
	if (nSort < 0 && m_nSort < 0)
		return;
	if (nSort == 0)
		return;

	// Builds the identity permutation. In nIndex[count] = count++ the left index is evaluated
	// first, so slot 0 gets 0, slot 1 gets 1, and so on.
	int[] nIndex = new int[m_nSize];
	// Keeps the same capacity, leaving slots beyond m_nSize null in the new array.
	Object[] pObjData = new Object[m_pObj.length];
	int count=0;
	while(count < m_nSize)
		nIndex[count] = count++;

	SortIndex(nIndex, nSort);

	count=0;
	while(count < m_nSize)
	{
		pObjData[count] = m_pObj[nIndex[count]];
		count++;
	}
	m_pObj = pObjData;
	m_nSort = nSort;
}

// sort by user name and then by date.
public final synchronized void SortByUserNameDate(int nSort)
{
	// This method shares m_nSort with Sort. After a sort in one ordering, a call with the same
	// sign in this ordering returns without sorting, and the reverse also holds.
	if (m_nSize == 0)
	{
		m_nSort = nSort;
		return;
	}
	if (nSort > 0 && m_nSort > 0)
		return;
	if (nSort < 0 && m_nSort < 0)
		return;
	if (nSort == 0)
		return;

	int[] nIndex = new int[m_nSize];
	Object[] pObjData = new Object[m_pObj.length];
	int count=0;
	while(count < m_nSize)
		nIndex[count] = count++;

	// Every element must be an ITCacheArrayEntry because the index sort casts them.
	SortIndexByUserNameDate(nIndex, nSort);

	count=0;
	while(count < m_nSize)
	{
		pObjData[count] = m_pObj[nIndex[count]];
		count++;
	}
	m_pObj = pObjData;
	m_nSort = nSort;
}

// Save memory, sort array based on index
public final synchronized void SortIndex(int[] nIndex, int nSort)
{
	// Sorts only positions 0 to m_nSize-1 of nIndex so that m_pObj[nIndex[k]] follows the
	// requested direction, and leaves m_pObj untouched. On entry nIndex must hold valid element
	// indexes, as Sort provides.
	if (m_nSize == 0 || nSort == 0)
		return;

	// A plain ManageCacheArray serves as a stack of Integer (left, right) pairs. It replaces
	// recursion, so large inputs do not deepen the call stack.
	ManageCacheArray nStack = new ManageCacheArray();
	// nCount follows each entry's original position, and every swap of nIndex is mirrored in it.
	// When compare reports two elements equal, the one that started earlier stays first, which
	// makes the result stable.
	int[] nCount = new int[m_nSize];
	int nRand, count = 0, i, j;
	Object currObj;
	int nLeft, nRight;

	while(count < m_nSize)
		nCount[count] = count++;

	// Pushed as left then right, so each iteration pops right first and then left.
	nStack.Push(new Integer(0));
	nStack.Push(new Integer(m_nSize-1));

	while (nStack.GetSize() > 0)
	{
		nRight = ((Integer)nStack.Pop()).intValue();
		nLeft = ((Integer)nStack.Pop()).intValue();

		// Insertion sort
		if (nRight - nLeft < ManageCacheArray.nSortThreshold)
		{
			i = nLeft+1;
			while(i <= nRight)
			{
				nRand = nIndex[i];
				count = nCount[i];
				j = i-1;
				currObj = m_pObj[nRand];
				if (nSort > 0)
				{
            				// Steps left past elements that sort after the current one, including
            				// equal ones that started later, then inserts the current element
            				// after the last one that stays put.
            				while (j >= nLeft && (((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) < 0 || (nCount[j] > count && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) == 0)))
						j = j - 1;
				}
				else
				{
            				while (j >= nLeft && (((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) > 0 || (nCount[j] > count && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) == 0)))
						j = j - 1;
				}

				if (j+1 < i)
				{
					int k = i;
					while(k > j+1)
					{
						nIndex[k] = nIndex[k-1];
						nCount[k] = nCount[k-1];
						k--;
					}
					nIndex[j+1] = nRand;
					nCount[j+1] = count;
				}
				++i;
			}
			continue;
		}
		// Quick sort
		nRand = nLeft + ManageCacheArray.GetRandomInt(Integer.MAX_VALUE) % (nRight - nLeft) + 1;

		// Swap nIndex[nLeft] with nIndex[nRand]
		count = nIndex[nLeft];
		// The random pivot above falls in nLeft+1..nRight. For example, with nLeft 10 and nRight
		// 20, the remainder lies in 0..9, so nRand lies in 11..20. It is swapped to nLeft.
		nIndex[nLeft] = nIndex[nRand];
		nIndex[nRand] = count;

		// Swap nCount[nLeft] with nCount[nRand]
		count = nCount[nLeft];
		nCount[nLeft] = nCount[nRand];
		nCount[nRand] = count;

		currObj = m_pObj[nIndex[nLeft]];

		// These three conditional swaps leave at nLeft the median of the elements at nLeft,
		// nLeft+1 and nRight, with one no later in the order at nLeft+1 and one no earlier at
		// nRight. Those two act as sentinels, so the scans below stop inside the range.
		if (nSort > 0)
		{
            		if (((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) < 0 || (nCount[nLeft + 1] > nCount[nLeft] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = m_pObj[nIndex[nLeft]];
			}
            		if (((Comparator)currObj).compare(currObj, m_pObj[nIndex[nRight]]) > 0 || (nCount[nLeft] > nCount[nRight] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[nRight]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nRight];
				nIndex[nRight] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nRight];
				nCount[nRight] = count;

				currObj = m_pObj[nIndex[nLeft]];
			}
            		if (((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) < 0 || (nCount[nLeft + 1] > nCount[nLeft] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = m_pObj[nIndex[nLeft]];
			}
		}
		else
		{
            		if (((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) > 0 || (nCount[nLeft + 1] > nCount[nLeft] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = m_pObj[nIndex[nLeft]];
			}
            		if (((Comparator)currObj).compare(currObj, m_pObj[nIndex[nRight]]) < 0 || (nCount[nLeft] > nCount[nRight] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[nRight]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nRight];
				nIndex[nRight] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nRight];
				nCount[nRight] = count;

				currObj = m_pObj[nIndex[nLeft]];
			}
            		if (((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) > 0 || (nCount[nLeft + 1] > nCount[nLeft] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = m_pObj[nIndex[nLeft]];
			}
		}

		// Set up the pointers
		i = nLeft + 1;
		// i starts after the pivot and j at the right end. Positions nLeft+1 and nRight already
		// sit on the correct sides.
		j = nRight;

		// The main loop - take first one left as the pivot
		while (true)
		{
			if (nSort > 0)
			{
				// i skips elements that belong before the pivot and j skips those that belong
				// after it. Ties are placed by original position, so each element lands on exactly
				// one side.
				while (((Comparator)currObj).compare(currObj, m_pObj[nIndex[i]]) > 0 || (nCount[i] < nCount[nLeft] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[i]]) == 0))
					++i;
				while (((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) < 0 || (nCount[nLeft] < nCount[j] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) == 0))
					--j;
			}
			else
			{
				while (((Comparator)currObj).compare(currObj, m_pObj[nIndex[i]]) < 0 || (nCount[i] < nCount[nLeft] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[i]]) == 0))
					++i;
				while (((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) > 0 || (nCount[nLeft] < nCount[j] && ((Comparator)currObj).compare(currObj, m_pObj[nIndex[j]]) == 0))
					--j;
			}

			if (i > j) // indices have crossed, break out of the loop
				break;

			// Swap nIndex[i] with nIndex[j]
			count = nIndex[i];
			nIndex[i] = nIndex[j];
			nIndex[j] = count;

			// Swap nCount[i] with nCount[j]
			count = nCount[i];
			nCount[i] = nCount[j];
			nCount[j] = count;
		}

		// j is the index of the last item which is less than the pivot
		// Exchange it with the pivot
		// Swap nIndex[nLeft] with nIndex[j]
		count = nIndex[nLeft];
		nIndex[nLeft] = nIndex[j];
		nIndex[j] = count;

		// Swap nCount[nLeft] with nCount[j]
		count = nCount[nLeft];
		nCount[nLeft] = nCount[j];
		nCount[j] = count;

		// Now we have the correct partitioning
		// Push both subfiles onto the stack
		if (nLeft < j - 1)
		{
			// nStack keeps m_nSort at 0, so Add appends exactly as Push would. Only ranges of two
			// or more elements are pushed, and the range pushed last is taken next.
			nStack.Add(new Integer(nLeft));
			nStack.Add(new Integer(j - 1));
		}
		if (j + 1 < nRight)
		{
			nStack.Add(new Integer(j + 1));
			nStack.Add(new Integer(nRight));
		}
	}
}

// Save memory, sort array based on index
public final synchronized void SortIndexByUserNameDate(int[] nIndex, int nSort)
{
	if (m_nSize == 0 || nSort == 0)
		return;

	// The bounds stack and the parallel original-position array work as they do in SortIndex.
	ManageCacheArray nStack = new ManageCacheArray();
	int[] nCount = new int[m_nSize];
	int nRand, count = 0, i, j;
	ITCacheArrayEntry currObj;
	int nLeft, nRight;

	while(count < m_nSize)
		nCount[count] = count++;

	nStack.Push(new Integer(0));
	nStack.Push(new Integer(m_nSize-1));

	while (nStack.GetSize() > 0)
	{
		nRight = ((Integer)nStack.Pop()).intValue();
		nLeft = ((Integer)nStack.Pop()).intValue();

		// Insertion sort
		if (nRight - nLeft < ManageCacheArray.nSortThreshold)
		{
			i = nLeft+1;
			while(i <= nRight)
			{
				nRand = nIndex[i];
				count = nCount[i];
				j = i-1;
				currObj = (ITCacheArrayEntry)m_pObj[nRand];
				if (nSort > 0)
				{
            				while (j >= nLeft && 
						(currObj.compareByUserNameDate(currObj, m_pObj[nIndex[j]]) < 0 || 
							(nCount[j] > count && 
								currObj.compare(currObj, m_pObj[nIndex[j]]) == 0)))
						j = j - 1;
				}
				else
				{
            				while (j >= nLeft && 
						(currObj.compareByUserNameDate(currObj, m_pObj[nIndex[j]]) > 0 || 
							(nCount[j] > count && 
								currObj.compare(currObj, m_pObj[nIndex[j]]) == 0)))
						j = j - 1;
				}

				if (j+1 < i)
				{
					int k = i;
					while(k > j+1)
					{
						nIndex[k] = nIndex[k-1];
						nCount[k] = nCount[k-1];
						k--;
					}
					nIndex[j+1] = nRand;
					nCount[j+1] = count;
				}
				++i;
			}
			continue;
		}
		// Quick sort
		nRand = nLeft + ManageCacheArray.GetRandomInt(Integer.MAX_VALUE) % (nRight - nLeft) + 1;

		// Swap nIndex[nLeft] with nIndex[nRand]
		count = nIndex[nLeft];
		nIndex[nLeft] = nIndex[nRand];
		nIndex[nRand] = count;

		// Swap nCount[nLeft] with nCount[nRand]
		count = nCount[nLeft];
		nCount[nLeft] = nCount[nRand];
		nCount[nRand] = count;

		currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];

		// Median-of-three setup as in SortIndex, giving sentinels at nLeft+1 and nRight.
		if (nSort > 0)
		{
            		if (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[nLeft + 1]]) < 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[nRight]]) > 0 || 
				(nCount[nLeft] > nCount[nRight] && 
					currObj.compare(currObj, m_pObj[nIndex[nRight]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nRight];
				nIndex[nRight] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nRight];
				nCount[nRight] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[nLeft + 1]]) < 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
		}
		else
		{
            		if (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[nLeft + 1]]) > 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[nRight]]) < 0 || 
				(nCount[nLeft] > nCount[nRight] && 
					currObj.compare(currObj, m_pObj[nIndex[nRight]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nRight];
				nIndex[nRight] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nRight];
				nCount[nRight] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[nLeft + 1]]) > 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
		}

		// Set up the pointers
		i = nLeft + 1;
		j = nRight;

		// The main loop - take first one left as the pivot
		while (true)
		{
			if (nSort > 0)
			{
				while (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[i]]) > 0 || 
						(nCount[i] < nCount[nLeft] && 
							currObj.compare(currObj, m_pObj[nIndex[i]]) == 0))
					++i;
				while (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[j]]) < 0 || 
						(nCount[nLeft] < nCount[j] && 
							currObj.compare(currObj, m_pObj[nIndex[j]]) == 0))
					--j;
			}
			else
			{
				while (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[i]]) < 0 || 
						(nCount[i] < nCount[nLeft] && 
							currObj.compare(currObj, m_pObj[nIndex[i]]) == 0))
					++i;
				while (currObj.compareByUserNameDate(currObj, m_pObj[nIndex[j]]) > 0 || 
						(nCount[nLeft] < nCount[j] && 
							currObj.compare(currObj, m_pObj[nIndex[j]]) == 0))
					--j;
			}

			if (i > j) // indices have crossed, break out of the loop
				break;

			// Swap nIndex[i] with nIndex[j]
			count = nIndex[i];
			nIndex[i] = nIndex[j];
			nIndex[j] = count;

			// Swap nCount[i] with nCount[j]
			count = nCount[i];
			nCount[i] = nCount[j];
			nCount[j] = count;
		}

		// j is the index of the last item which is less than the pivot
		// Exchange it with the pivot
		// Swap nIndex[nLeft] with nIndex[j]
		count = nIndex[nLeft];
		nIndex[nLeft] = nIndex[j];
		nIndex[j] = count;

		// Swap nCount[nLeft] with nCount[j]
		count = nCount[nLeft];
		nCount[nLeft] = nCount[j];
		nCount[j] = count;

		// Now we have the correct partitioning
		// Push both subfiles onto the stack
		if (nLeft < j - 1)
		{
			// Add appends here because nStack is never sorted.
			nStack.Add(new Integer(nLeft));
			nStack.Add(new Integer(j - 1));
		}
		if (j + 1 < nRight)
		{
			nStack.Add(new Integer(j + 1));
			nStack.Add(new Integer(nRight));
		}
	}
}

// Save memory, sort array based on index - sorting based on user name and then by chat created date
public final synchronized void SortIndexByUserNameChatDate(int[] nIndex, int nSort)
{
	if (m_nSize == 0 || nSort == 0)
		return;

	ManageCacheArray nStack = new ManageCacheArray();
	int[] nCount = new int[m_nSize];
	int nRand, count = 0, i, j;
	ITCacheArrayEntry currObj;
	int nLeft, nRight;

	while(count < m_nSize)
		nCount[count] = count++;

	nStack.Push(new Integer(0));
	nStack.Push(new Integer(m_nSize-1));

	while (nStack.GetSize() > 0)
	{
		nRight = ((Integer)nStack.Pop()).intValue();
		nLeft = ((Integer)nStack.Pop()).intValue();

		// Insertion sort
		if (nRight - nLeft < ManageCacheArray.nSortThreshold)
		{
			i = nLeft+1;
			while(i <= nRight)
			{
				nRand = nIndex[i];
				count = nCount[i];
				j = i-1;
				// Elements must be ITCacheArrayEntry instances.
				currObj = (ITCacheArrayEntry)m_pObj[nRand];
				if (nSort > 0)
				{
            				while (j >= nLeft && 
						(currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[j]]) < 0 || 
							(nCount[j] > count && 
								currObj.compare(currObj, m_pObj[nIndex[j]]) == 0)))
						j = j - 1;
				}
				else
				{
            				while (j >= nLeft && 
						(currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[j]]) > 0 || 
							(nCount[j] > count && 
								currObj.compare(currObj, m_pObj[nIndex[j]]) == 0)))
						j = j - 1;
				}

				if (j+1 < i)
				{
					int k = i;
					while(k > j+1)
					{
						nIndex[k] = nIndex[k-1];
						nCount[k] = nCount[k-1];
						k--;
					}
					nIndex[j+1] = nRand;
					nCount[j+1] = count;
				}
				++i;
			}
			continue;
		}
		// Quick sort
		nRand = nLeft + ManageCacheArray.GetRandomInt(Integer.MAX_VALUE) % (nRight - nLeft) + 1;

		// Swap nIndex[nLeft] with nIndex[nRand]
		count = nIndex[nLeft];
		nIndex[nLeft] = nIndex[nRand];
		nIndex[nRand] = count;

		// Swap nCount[nLeft] with nCount[nRand]
		count = nCount[nLeft];
		nCount[nLeft] = nCount[nRand];
		nCount[nRand] = count;

		currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];

		if (nSort > 0)
		{
            		if (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[nLeft + 1]]) < 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[nRight]]) > 0 || 
				(nCount[nLeft] > nCount[nRight] && 
					currObj.compare(currObj, m_pObj[nIndex[nRight]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nRight];
				nIndex[nRight] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nRight];
				nCount[nRight] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[nLeft + 1]]) < 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
		}
		else
		{
            		if (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[nLeft + 1]]) > 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[nRight]]) < 0 || 
				(nCount[nLeft] > nCount[nRight] && 
					currObj.compare(currObj, m_pObj[nIndex[nRight]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nRight];
				nIndex[nRight] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nRight];
				nCount[nRight] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
            		if (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[nLeft + 1]]) > 0 || 
				(nCount[nLeft + 1] > nCount[nLeft] && 
					currObj.compare(currObj, m_pObj[nIndex[nLeft + 1]]) == 0))
			{
				count = nIndex[nLeft];
				nIndex[nLeft] = nIndex[nLeft + 1];
				nIndex[nLeft + 1] = count;

				count = nCount[nLeft];
				nCount[nLeft] = nCount[nLeft + 1];
				nCount[nLeft + 1] = count;

				currObj = (ITCacheArrayEntry)m_pObj[nIndex[nLeft]];
			}
		}

		// Set up the pointers
		i = nLeft + 1;
		j = nRight;

		// The main loop - take first one left as the pivot
		while (true)
		{
			// In this partition loop, ties between elements are decided by
			// compareByUserNameChatCreatedDate reporting 0 together with the original position.
			if (nSort > 0)
			{
				while (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[i]]) > 0 || 
						(nCount[i] < nCount[nLeft] && 
							currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[i]]) == 0))
					++i;
				while (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[j]]) < 0 || 
						(nCount[nLeft] < nCount[j] && 
							currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[j]]) == 0))
					--j;
			}
			else
			{
				while (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[i]]) < 0 || 
						(nCount[i] < nCount[nLeft] && 
							currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[i]]) == 0))
					++i;
				while (currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[j]]) > 0 || 
						(nCount[nLeft] < nCount[j] && 
							currObj.compareByUserNameChatCreatedDate(currObj, m_pObj[nIndex[j]]) == 0))
					--j;
			}

			if (i > j) // indices have crossed, break out of the loop
				break;

			// Swap nIndex[i] with nIndex[j]
			count = nIndex[i];
			nIndex[i] = nIndex[j];
			nIndex[j] = count;

			// Swap nCount[i] with nCount[j]
			count = nCount[i];
			nCount[i] = nCount[j];
			nCount[j] = count;
		}

		// j is the index of the last item which is less than the pivot
		// Exchange it with the pivot
		// Swap nIndex[nLeft] with nIndex[j]
		count = nIndex[nLeft];
		nIndex[nLeft] = nIndex[j];
		nIndex[j] = count;

		// Swap nCount[nLeft] with nCount[j]
		count = nCount[nLeft];
		nCount[nLeft] = nCount[j];
		nCount[j] = count;

		// Now we have the correct partitioning
		// Push both subfiles onto the stack
		if (nLeft < j - 1)
		{
			// Add appends onto the unsorted nStack, so it acts like Push.
			nStack.Add(new Integer(nLeft));
			nStack.Add(new Integer(j - 1));
		}
		if (j + 1 < nRight)
		{
			nStack.Add(new Integer(j + 1));
			nStack.Add(new Integer(nRight));
		}
	}
}

// bidirectional bubble sort, skipping empty entries
public final synchronized void SortIndexByPlaceUserNameChatDate(int[] nIndex, int nSort)
{
	int nIndexSize = nIndex.length;
	int i = -1;
	int j = -1;
	int k = -1;
	ITCacheArrayEntry entry1 = null;
	ITCacheArrayEntry entry2 = null;
	ITCacheArrayEntry entryK = null;
	int nTemp = -1;
	// Each round moves i up by one and the end bound down by one. The forward pass carries the
	// largest value to the end and the backward pass carries the smallest toward i.
	while(i < nIndexSize)
	{
		i++;
		nIndexSize--;
		boolean bSwapped = false;
		j = i;
		// Compares positions j and j+1 up to the shrinking end bound. For example, with 5 indexes
		// the first pass compares pairs 0-1 through 3-4.
		while(j < nIndexSize)
		{
			entry1 = (ITCacheArrayEntry)m_pObj[nIndex[j]];
			entry2 = (ITCacheArrayEntry)m_pObj[nIndex[j + 1]];

			if(entry1 == null || entry2 == null)
			{
				j++;
				continue;
			}
			if(entry1.comparePlaceUNChatTxtUserNUniqueIdCreatedDt(m_pObj[nIndex[j]], m_pObj[nIndex[j + 1]]) > 0)
			{
				nTemp = nIndex[j];
				nIndex[j] = nIndex[j + 1];
				nIndex[j + 1] = nTemp;
				bSwapped = true;
			}
			j++;
		}
		// A forward pass with no swap means the non-null pairs are in order, so the method returns
		// early.
		if(!bSwapped)
			return;
		bSwapped = false;
		k = nIndexSize;
		// Walks k down from just below the end bound to i, comparing each entry with the one after
		// it.
		while(--k >= i)
		{
			entryK = (ITCacheArrayEntry)m_pObj[nIndex[k]];
			if(entryK != null)
			{
				// Pairs whose neighbour slot is null are skipped, so null entries keep their
				// places.
				if(((k+1) <= nIndexSize) && (m_pObj[nIndex[k+1]] != null))
				{
					if(entryK.comparePlaceUNChatTxtUserNUniqueIdCreatedDt(m_pObj[nIndex[k]], m_pObj[nIndex[k+1]]) > 0)
					{
						nTemp = nIndex[k];
						nIndex[k] = nIndex[k + 1];
						nIndex[k + 1] = nTemp;
						bSwapped = true;
					}
				}
			}
		}
		// A backward pass with no swap also ends the sort.
		if(!bSwapped)
			break;
	}
}
}
