/*
 * Hands each parsed notification to a lazily built thread pool. A worker in that pool resolves the
 * account id for the notification's identifier, builds a fresh task bean and queues it in the push
 * listener framework, unless the framework reports it as already queued. The setters must run
 * before the first submit, because the pool is created then from maxThread and prefix and is never
 * rebuilt; delay, by contrast, is read when each worker runs. Every failure inside a worker is
 * logged and swallowed, so submit itself returns right after queueing the work.
 */
package com.gallavio.oxlistener.plugin;

import com.gallavio.framework.tools.beans.BeanException;
import com.gallavio.framework.tools.beans.BeanTool;
import com.gallavio.oxlistener.dbdao.OXListenerDAO;
import com.gallavio.oxlistener.service.OXListenerTask;
import com.gallavio.pushlistener.framework.PushListenerException;
import com.gallavio.pushlistener.framework.PushListenerInterface;
import com.gallavio.pushlistener.service.BaseThreadFactory;
import com.gallavio.pushlistener.service.config.PushListenerConfiguration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class create a threadpool to submit tasks in the Push Listener
 * Framework queue.
 * 
 */
public class BufferedSubmitter {

    /**
     * Created on the first submit call and kept for the life of this object.
     */
    private ThreadPoolExecutor poolSubmitter;

    private Logger log = Logger.getLogger("gallavio.ox");
    // Send thread related properties
    private int maxThread;
    private String prefix;

    private long delay;

    /**
     * Set the maximum number of allowed threads
     * @param maxThread the maximum number of allowedthreads
     */
    public void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }

    /**
     * set the prefix to name the new threads
     * @param prefix the threads' name prefix
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * set the delay time for the tasks
     * @param delay the task delay
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void submit(final String taskBeanFile,
            final OXNotification notification,
            final PushListenerInterface pushListenerInterface) {

        if (log.isTraceEnabled()) {
            log.trace("Entering submit");
        }

        // Lazy creation: later calls to setMaxThread or setPrefix do not resize or rename an
        // existing pool.
        if (poolSubmitter == null) {
            if (log.isTraceEnabled()) {
                log.trace("creating pool of submitters");
            }
            // the queue is unbounded, so the pool grows only up to its core size: maxThread
            poolSubmitter = new ThreadPoolExecutor(maxThread, maxThread, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new BaseThreadFactory(prefix));
            // Lets idle threads, core ones included, end after the 60-second keep-alive, so a
            // quiet listener holds no threads.
            poolSubmitter.allowCoreThreadTimeOut(true);

        }

        // Looked up on the calling thread for every submit, then captured by the worker.
        final BeanTool beanTool = BeanTool.getBeanTool(PushListenerConfiguration.getConfigPath());

        Runnable runnable = new Runnable() {

            public void run() {
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("Start analysing message [" + notification.toString() + "]");
                    }


                    // Resolves the account before building the task; a lookup failure skips the
                    // task and lands in the generic catch below.
                    KeyAccount key = getId(notification);

                    OXListenerTask task = (OXListenerTask) beanTool.getNewBeanInstance(taskBeanFile);
                    task.setKey(key);

                    // If the framework reports this task as already queued, the notification is
                    // dropped rather than queued a second time.
                    boolean alreadyInQueue = pushListenerInterface.isTaskInQueue(task);

                    if (alreadyInQueue) {

                        if (log.isTraceEnabled()) {
                            log.trace("The user [" + notification.toString() + "]  " +
                                    "has already a task in the queue. Dismiss it!");
                        }
                        //do nothing
                        return;

                    } else {
                        if (log.isTraceEnabled()) {
                            log.trace("Submitting to the Push Listener Framework Queue the task related to the parsed message [" + key.toString() + "]");
                        }

                        // The delay field is read here, when the worker runs, not when submit was
                        // called.
                        pushListenerInterface.executeTask(task, delay);
                        if (log.isTraceEnabled()) {
                            log.trace("Task submitted.");
                        }
                    }
                } catch (BeanException ex) {
                    log.error("Error creating inbox listener task for taskBeanFile: " + taskBeanFile, ex);
                } catch (PushListenerException ple) {
                    log.error("Error while executing inbox listener task", ple);
                } catch (Exception e) {
                    log.error("Generic error while creating ox listener task", e);
                }
            }
        };

        poolSubmitter.execute(runnable);

        if (log.isTraceEnabled()) {
            log.trace("End submit");
        }
    }

    
    /**
     * Wraps any DAO failure in an exception naming the identifier, e.g. "Error getting accountid
     * for the ox identifier 42", which run logs through its generic catch.
     */
    private KeyAccount getId(OXNotification notification) throws Exception {
        KeyAccount key = new KeyAccount();
        OXListenerDAO oxldao = new OXListenerDAO();
        long oxIdentifier = notification.getOxidentifier();
        try {
            long id = oxldao.getAccountIDFromOXIdentifier(oxIdentifier);
            key.setId(id);
            return key;
        } catch (Exception ex) {
            throw new Exception("Error getting accountid for the ox identifier " + oxIdentifier, ex);
        }
    }
}
