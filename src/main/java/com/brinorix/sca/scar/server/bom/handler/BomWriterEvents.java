/*
 * Immutable event objects for the steps of writing a BOM, dispatched by double dispatch to a
 * BomWriterVisitor. Each event class has a private constructor, so instances come only from the
 * static factories above them. Each accept passes this to visitor.visit, and the compiler picks
 * the overload that matches the event's concrete class. CreateComponentsEvent and CreateTreeEvent
 * also carry a count for the visitor to read.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.util.event.Event;

public final class BomWriterEvents {
	public static ConfigureProjectEvent configureProject() {
		return new ConfigureProjectEvent();
	}

	public static CreateBomEvent createBom() {
		return new CreateBomEvent();
	}

	public static CreateComponentsEvent createComponents(Long count) {
		return new CreateComponentsEvent(count);
	}

	public static CreateComponentEvent createComponent() {
		return new CreateComponentEvent();
	}

	public static CreateTreeEvent createTree(long numberOfFiles) {
		return new CreateTreeEvent(numberOfFiles);
	}

	public static CreateNodeEvent createNode() {
		return new CreateNodeEvent();
	}

	/**
	 * Throwing AssertionError stops instantiation even through reflection, keeping the class a
	 * holder of factories and nested types only.
	 */
	private BomWriterEvents() {
		throw new AssertionError();
	}

	/**
	 * Has one overload per event class, so adding an event means adding an overload here and in
	 * every implementation.
	 */
	public interface BomWriterVisitor extends Event.EventVisitor {

		void visit(CreateTreeEvent event);

		void visit(CreateComponentEvent event);

		void visit(CreateComponentsEvent event);

		void visit(CreateBomEvent event);

		void visit(ConfigureProjectEvent event);

		void visit(CreateNodeEvent event);
	}

	public abstract static class BomWriterEvent extends Event<BomWriterVisitor> {

	}

	public static class ConfigureProjectEvent extends BomWriterEvent {
		private ConfigureProjectEvent() {
		}

		@Override
		public void accept(BomWriterVisitor visitor) {
			// Here the static type of this is ConfigureProjectEvent, so overload resolution
			// selects visit(ConfigureProjectEvent); the same one-line body in each subclass picks
			// that subclass's overload.
			visitor.visit(this);
		}
	}

	public static class CreateBomEvent extends BomWriterEvent {
		private CreateBomEvent() {
		}

		@Override
		public void accept(BomWriterVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class CreateComponentsEvent extends BomWriterEvent {
		/**
		 * Boxed Long, stored as passed to the createComponents factory, so it can be null and
		 * callers unboxing it must allow for that.
		 */
		private final Long numberOfComponent;

		private CreateComponentsEvent(Long numberOfComponent) {
			this.numberOfComponent = numberOfComponent;
		}

		public Long getNumberOfComponent() {
			return numberOfComponent;
		}

		@Override
		public void accept(BomWriterVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class CreateComponentEvent extends BomWriterEvent {
		private CreateComponentEvent() {
		};

		@Override
		public void accept(BomWriterVisitor visitor) {
			visitor.visit(this);
		}
	}

	public static class CreateTreeEvent extends BomWriterEvent {
		/**
		 * Primitive, unlike numberOfComponent, so it can never be null.
		 */
		private final long numberOfFiles;

		private CreateTreeEvent(long numberOfFiles) {
			this.numberOfFiles = numberOfFiles;
		};

		@Override
		public void accept(BomWriterVisitor visitor) {
			visitor.visit(this);
		}

		public long getNumberOfFiles() {
			return numberOfFiles;
		}
	}

	public static class CreateNodeEvent extends BomWriterEvent {
		private CreateNodeEvent() {
		};

		@Override
		public void accept(BomWriterVisitor visitor) {
			visitor.visit(this);
		}
	}
}
