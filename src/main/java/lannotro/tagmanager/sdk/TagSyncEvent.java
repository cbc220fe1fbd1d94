package lannotro.tagmanager.sdk;

import lannotro.tagmanager.sdk.util.misc.Precondition;

import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>A TagSyncEvent supplies a piece of an Event to the Tag Manager server.</p>
 */
public final class TagSyncEvent {
		private HashSet<String> events;
		private String groups;
		private HashMap<String, Object> extras;
		private long eventTime;

        public String getGroup() {
			return groups;
		}


		public HashSet<String> getEvents() {
			return events;
		}

		/**
		 * <p>In addition to Event, you may also specify a set of (key-value) parameters. A copy of them is returned.</p>
		 */
		public HashMap<String, Object> getExtras() {
			return new HashMap<String, Object>(extras);
		}

		/**
		 * <p>TagSyncEvent gets time stamed upon instantiation automatically.</p>
		 */
		public long getEventTime() {
			return eventTime;
		}

		private TagSyncEvent(Builder builder){
			events = builder.events;
			groups = builder.groups;
			extras = builder.extras;
            eventTime = System.currentTimeMillis();
		}

		public static class Builder{
			private final HashSet<String> events;
			private final String groups;
			private HashMap<String, Object> extras;

			public Builder(String[] events, String groups){
				Precondition.notNullOrEmpty(events, "events");
				Precondition.notNullOrEmpty(groups, "groups");
				extras = new HashMap<String, Object>();
				this.events = new HashSet<String>();
                for (String e : events)
				    this.events.add(e);
				this.groups = groups;
			}

			public Builder withExtra(String extraKey, Object value){
				if(extraKey != null && value != null){
					extras.put(extraKey, value);
				}
				return this;
			}

			public TagSyncEvent build(){
				return new TagSyncEvent(this);
			}
		}
	}
