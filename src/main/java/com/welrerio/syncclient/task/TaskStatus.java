/*
 * Names the three lifecycle states of a task, each giving a lowercase label through getStatus.
 */
package com.welrerio.syncclient.task;

public enum TaskStatus {

	IDLE {
		@Override
		public String getStatus() {
			return "idle";
		}
	},
	RUNNING {
		@Override
		public String getStatus() {
			return "running";
		}
	},
	FINISHED {
		@Override
		public String getStatus() {
			return "finished";
		}
	};
	
	public abstract String getStatus();
}
