package valrorex.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class creates a list
 * of {@link java.util.concurrent.BlockingQueue BlockingQueue}
 * and allows to run Java {@link Runnable} Jobs which are just looped
 * in one queue, which is run in its own thread.
 * </p><p>
 * Usage: first create lists of queues by calling 
 * the {@link #createQueue(int)} method of the
 * instance. To add a job, call {@link #addRunnableToQueue(int, Runnable)}.
 */
public class RunnableBlockingQueueList {

    /** Threads for executing jobs */
    private Map<Integer,Thread> executionThreads;
    /** Queues for particular sub-jobs, indexed by the simulation ID */
    private Map<Integer,BlockingQueue<Runnable>> executionQueues;
    /** number of finished jobs per queue (indexed by simulation id)*/
    private Map<Integer,Integer> executionCount;
    
    /** stored action listeners*/
    private List<RunnableBlockingQueueListActionListener> listeners;

    /** internal name assigned to this object */
    private String name;

    /**
     * Only createQueue, removeQueue, removeAllQueues and the count queries hold the instance lock;
     * adding jobs does not.
     */
    public RunnableBlockingQueueList(String name) {
	executionQueues = new ConcurrentHashMap<Integer,BlockingQueue<Runnable>>();
	executionThreads = new ConcurrentHashMap<Integer,Thread>();
	executionCount = new ConcurrentHashMap<Integer,Integer>();
	listeners = new CopyOnWriteArrayList<RunnableBlockingQueueListActionListener>();
	this.name = name;
    }

    public RunnableBlockingQueueList(String name, RunnableBlockingQueueListActionListener listener) {
	this(name);
	listeners.add(listener);
    }

    /**
     * Adds a listener to this RBQL.
     * @param l
     */
    public void addListener(RunnableBlockingQueueListActionListener l) {
	listeners.add(l);
    }

    /**
     * Removes a listener from this RBQL.
     * @param l
     */
    public void removeListener(RunnableBlockingQueueListActionListener l) {
	listeners.remove(l);
    }

    /**
     * Return internal name assigned to this object.
     * @return
     */
    public String getName() { return name; }
    
    /**
     * Creates the queue structure and the corresponding execution thread.
     * @return the given simulation id
     */
    public synchronized int createQueue(int simID) {
	// create the queue and store it in the list of queues
	BlockingQueue<Runnable> bq = new LinkedBlockingQueue<Runnable>();
	executionQueues.put(simID,bq);
	// The count starts at 0 and is the job ID of the next job to finish.
	executionCount.put(simID,0);
	// create the execution thread for this queue
	Thread t = new Thread(new Runnable() {
		@Override
		public String toString() {
		    return name+": Execution thread for queue <"+simID+">"; 
		}
		public void run() {
		    try {
			// bq never becomes null, so the loop ends only through an interrupt or another
			// exception.
			while(bq != null) {
			    Runnable r = bq.take();
			    int jobID = executionCount.get(simID);
			    // Each job runs on a fresh thread, but join keeps the jobs of one queue strictly
			    // sequential and in queue order.
			    Thread t = new Thread(r);
			    t.start();
			    t.join();
			    try {
				// The count is raised only after join, so waiters in addBlockingRunnableToQueue
				// see it change after the job has ended.
				executionCount.put(simID,jobID+1);
			    } catch(Exception e) {
				System.err.println(e.getMessage());
			    }
			    for(RunnableBlockingQueueListActionListener l : listeners) {
				// For example, when the third job finishes with two jobs waiting, listeners
				// receive (simID, 2, 2).
				l.fireJobFinished(simID, jobID, bq.size());
			    }
			}
		    } catch(InterruptedException ex) {
			// stop thread execution
		    } catch(Exception ex) {
			System.err.println("Exception in RBQL, execution thread: "+ex.getMessage());
		    }                            
		}
	    });
	executionThreads.put(simID,t);
	// start execution thread
	t.start();
	return simID;
    }

    /**
     * Removes a queue from the queue list.
     * @param simID key of the corresponding simulation run
     */
    public synchronized void removeQueue(int simID) {
	// stop the corresponding execution thread
	executionThreads.get(simID).interrupt();
	// The interrupt stops the execution thread at take() or join(). A job already running on its
	// own thread still runs to completion.
	executionThreads.remove(simID);
	// empty and delete queue
	executionQueues.get(simID).clear();
	// Cleared jobs never run and never produce fireJobFinished.
	executionQueues.remove(simID);
	// delete iteration count
	executionCount.remove(simID);
    }
    
    /**
     * Removes all queues from the queue list.
     */
    public synchronized void removeAllQueues() {
	// The keys are copied because removeQueue changes the map during the loop.
	for(int simID : new ArrayList<Integer>(executionQueues.keySet())) {
	    removeQueue(simID);
	}
    }
    
    public int addRunnableToQueue(int simID, Runnable r) {
	try {
	    // id is the number of jobs still waiting, not a global job number. An unknown simID throws
	    // NullPointerException, and -5 means the caller was interrupted.
	    int id = executionQueues.get(simID).size();
	    executionQueues.get(simID).put(r);
	    for(RunnableBlockingQueueListActionListener l : listeners) {
		l.fireJobAdded(simID, id, executionQueues.get(simID).size());
	    }
	    return id;
	} catch(InterruptedException e) {
	    e.printStackTrace();
	    return -5;
	}
    }
    
    public int addBlockingRunnableToQueue(int simID, Runnable r) {
	if(executionQueues.containsKey(simID)) {
	    try {
		final int id = executionQueues.get(simID).size();
		// Set once the added job itself has run, whichever job was running when it was added.
		final AtomicBoolean executed = new AtomicBoolean(false);
		executionQueues.get(simID).put(new Runnable() {
			public void run() {
			    try {
				r.run();
			    } finally {
				executed.set(true);
			    }
			}
		    });
		for(RunnableBlockingQueueListActionListener l : listeners) {
		    // The reported queue size is derived as id + 1 rather than read back from the queue.
		    l.fireJobAdded(simID, id, id + 1);
		}
		// wait until the added job has been executed
		Thread t = new Thread(new Runnable() { 
			public void run() {
			    // Polls every 100 ms until the added job has run, or until removeQueue has
			    // dropped its queue, whose jobs then never run.
			    while(!executed.get() && executionCount.containsKey(simID)) {
				try {
				    Thread.sleep(100);
				} catch(InterruptedException e) {
				    return;
				}
			    }
			}
		    });
		t.start();
		try {
		    t.join();
		} catch(InterruptedException e) {
		    // If the caller is interrupted it stops waiting, ends the waiter and still returns id.
		    t.interrupt();
		}
		return id;
	    } catch(InterruptedException e) {
		return -5;
	    }
	}
	// -5 also marks an unknown simID.
	return -5;
    }

    /**
     * Returns the current number of jobs stored in a queue.
     * @param srIndex index of the queue in the list
     * @return number of queued jobs
     */
    public synchronized int getQueuedJobsCount(int srIndex) {
	try {
	    // An unknown index gives 0 instead of an exception.
	    return executionQueues.get(srIndex).size();
	} catch(Exception e) {
	    return 0;
	}
    }

    /**
     * Returns the current total number of jobs stored in all queues.
     * @return number of queued jobs
     */
    public synchronized int getQueuedJobsCount() {
	int sum = 0;
	for(BlockingQueue<Runnable> queue : executionQueues.values()) {
	    sum += queue.size();
	}
	return sum;
    }
}
