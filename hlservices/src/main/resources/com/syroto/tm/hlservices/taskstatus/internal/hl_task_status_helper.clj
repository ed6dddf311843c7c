(ns com.syroto.tm.hlservices.taskstatus.internal.hl-task-status-helper
  "Decodes the task lines of an RTK status dump: the same six numbers as a heap line (the task's
  stack size, links, task id, start time, stack address and entry point), as text; the entry
  point is named from the decoding file as the heap status names its functions."
  (:require [com.syroto.tm.hlservices.heapstatus.internal.hl-heap-status-helper :refer [function-namer]])
  (:import (com.syroto.tm.hlservices.taskstatus ITaskStatusBean)
           (com.syroto.tm.hlservices.taskstatus.internal IHLTaskStatusHelper)))

(defn create-taskstatus-service
  "The helper of the task status service; it needs nothing of the trace service it is given."
  [_trace-service]
  (reify IHLTaskStatusHelper
    (decodeTaskStatus [_ raw-tasks decoding-file]
      (let [function-name (function-namer decoding-file)]
        (java.util.ArrayList.
         (for [[size links task time address entry] raw-tasks
               :let [function (function-name entry)
                     address (format "0x%08x" (bit-and (long address) 0xFFFFFFFF))]]
           (reify ITaskStatusBean
             (getBlockSize [_] (str size))
             (getLinks [_] (str links))
             (getTaskId [_] (str task))
             (getTimestamp [_] (str time))
             (getBlockAddress [_] address)
             (getFunctionName [_] function))))))))
