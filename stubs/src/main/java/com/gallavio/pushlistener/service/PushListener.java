// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.service;

import com.gallavio.framework.tools.beans.BeanTool;
import com.gallavio.pushlistener.framework.PushListenerException;
import com.gallavio.pushlistener.framework.PushListenerInterface;
import com.gallavio.pushlistener.framework.ScheduledTask;
import com.gallavio.pushlistener.framework.ServiceDescriptor;
import com.gallavio.pushlistener.framework.Task;
import com.gallavio.pushlistener.framework.TaskConfiguration;
import com.gallavio.pushlistener.framework.plugin.PushListenerPluginAdapter;
import com.gallavio.pushlistener.service.config.PushListenerConfiguration;
import com.gallavio.pushlistener.service.registry.RegistryEntry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The service: init() reads the settings and builds the plugins; start() runs each enabled plugin
 * in a thread of its own and, every registryCheckPeriod, schedules a task for each active entry of
 * the registry table and drops those of entries gone or inactive; shutdown() stops it all.
 */
public class PushListener implements PushListenerInterface {

    private static final Logger log = Logger.getLogger("gallavio.pushlistener");

    private final ServiceDescriptor descriptor;
    private PushListenerConfiguration config;
    private final List<PushListenerPluginAdapter> plugins = new ArrayList<PushListenerPluginAdapter>();
    private final Map<PushListenerPluginAdapter, Thread> started = new HashMap<PushListenerPluginAdapter, Thread>();
    private ScheduledThreadPoolExecutor executor;
    private ScheduledExecutorService registryReader;
    private final Map<Long, ScheduledTask> scheduledTasks = new HashMap<Long, ScheduledTask>();
    private final Map<Long, ScheduledFuture<?>> scheduledRuns = new HashMap<Long, ScheduledFuture<?>>();
    private final Set<Task> waiting = ConcurrentHashMap.newKeySet();

    public PushListener(ServiceDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void init() throws PushListenerException {
        try {
            config = PushListenerConfiguration.getConfiguration();
            BeanTool beanTool = BeanTool.getBeanTool(PushListenerConfiguration.getConfigPath());
            for (String file : config.getPluginBeanFiles()) {
                plugins.add((PushListenerPluginAdapter) beanTool.getNewBeanInstance(file));
            }
        } catch (Exception e) {
            throw new PushListenerException("Error reading the settings", e);
        }
        executor = new ScheduledThreadPoolExecutor(config.getMaxThreads(), new BaseThreadFactory("pushlistener-task"));
    }

    public void start() throws PushListenerException {
        log.info("Starting " + descriptor);
        for (final PushListenerPluginAdapter plugin : plugins) {
            plugin.setPushListenerInterface(this);
            if (!plugin.isEnabled()) {
                continue;
            }
            Thread thread = new Thread(() -> {
                try {
                    plugin.startPlugin();
                } catch (Exception e) {
                    log.error("Plugin " + plugin.getClass().getName() + " ended", e);
                }
            }, plugin.getClass().getSimpleName());
            thread.start();
            started.put(plugin, thread);
            log.info("Plugin " + plugin.getClass().getName() + " started");
        }
        registryReader = Executors.newSingleThreadScheduledExecutor(new BaseThreadFactory("pushlistener-registry"));
        registryReader.scheduleWithFixedDelay(this::readRegistry, 0, config.getRegistryCheckPeriod(), TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        log.info("Stopping " + descriptor);
        for (Map.Entry<PushListenerPluginAdapter, Thread> plugin : started.entrySet()) {
            plugin.getKey().stopPlugin();
            plugin.getValue().interrupt();
        }
        if (registryReader != null) {
            registryReader.shutdownNow();
        }
        synchronized (this) {
            for (Long id : new ArrayList<Long>(scheduledTasks.keySet())) {
                unschedule(id);
            }
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public void executeTask(final Task task, long delay) throws PushListenerException {
        waiting.add(task);
        try {
            executor.schedule(() -> {
                waiting.remove(task);
                run(task);
            }, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            waiting.remove(task);
            throw new PushListenerException("Unable to queue the task", e);
        }
    }

    public boolean isTaskInQueue(Task task) {
        return waiting.contains(task);
    }

    private synchronized void readRegistry() {
        Map<Long, RegistryEntry> active = new HashMap<Long, RegistryEntry>();
        try (Connection connection = DBConnectionProvider.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select id, period, active from " + config.getRegistryTableName())) {
            while (rs.next()) {
                RegistryEntry entry = new RegistryEntry();
                entry.setId(rs.getLong(1));
                entry.setPeriod(rs.getLong(2));
                entry.setActive("Y".equalsIgnoreCase(rs.getString(3)));
                if (entry.isActive()) {
                    active.put(entry.getId(), entry);
                }
            }
        } catch (Exception e) {
            log.error("Error reading the registry " + config.getRegistryTableName(), e);
            return;
        }
        for (Long id : new ArrayList<Long>(scheduledTasks.keySet())) {
            if (!active.containsKey(id)) {
                unschedule(id);
            }
        }
        for (RegistryEntry entry : active.values()) {
            if (!scheduledTasks.containsKey(entry.getId())) {
                schedule(entry);
            }
        }
    }

    private void schedule(final RegistryEntry entry) {
        try {
            final ScheduledTask task = (ScheduledTask) BeanTool.getBeanTool(PushListenerConfiguration.getConfigPath())
                    .getNewBeanInstance(config.getScheduledTaskBeanFile());
            task.configure(new TaskConfiguration(entry.getId(), entry.getPeriod()));
            ScheduledFuture<?> run = executor.scheduleWithFixedDelay(() -> {
                log.info("Running the scheduled task of registry entry " + entry.getId());
                run(task);
            }, 0, task.getPeriod(), TimeUnit.MILLISECONDS);
            scheduledTasks.put(entry.getId(), task);
            scheduledRuns.put(entry.getId(), run);
            log.info("Scheduled a task every " + entry.getPeriod() + " ms for registry entry " + entry.getId());
        } catch (Exception e) {
            log.error("Unable to schedule a task for registry entry " + entry.getId(), e);
        }
    }

    private void unschedule(Long id) {
        scheduledRuns.remove(id).cancel(false);
        try {
            scheduledTasks.remove(id).shutdown();
        } catch (Exception e) {
            log.error("Error shutting down the task of registry entry " + id, e);
        }
        log.info("Removed the task of registry entry " + id);
    }

    private void run(Task task) {
        try {
            task.execute();
        } catch (Throwable t) {
            log.error("Error executing task " + task, t);
        }
    }
}
