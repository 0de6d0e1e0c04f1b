package androidx.camera.camera2.pipe.framegraph;

import androidx.camera.camera2.pipe.graph.GraphProcessor;
import androidx.camera.camera2.pipe.internal.FrameCaptureQueue;
import androidx.camera.camera2.pipe.internal.FrameGraphResourceTrimmer;
import androidx.camera.camera2.pipe.internal.GraphSessionLock;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FrameGraphFrameCaptureQueue_Factory implements Factory<FrameGraphFrameCaptureQueue> {
  private final Provider<FrameCaptureQueue> frameCaptureQueueProvider;

  private final Provider<GraphProcessor> graphProcessorProvider;

  private final Provider<GraphSessionLock> sessionLockProvider;

  private final Provider<CoroutineScope> frameGraphCoroutineScopeProvider;

  private final Provider<FrameGraphResourceTrimmer> frameGraphResourceTrimmerProvider;

  // Private, so instances come only through create.
  private FrameGraphFrameCaptureQueue_Factory(
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<GraphProcessor> graphProcessorProvider,
      Provider<GraphSessionLock> sessionLockProvider,
      Provider<CoroutineScope> frameGraphCoroutineScopeProvider,
      Provider<FrameGraphResourceTrimmer> frameGraphResourceTrimmerProvider) {
    this.frameCaptureQueueProvider = frameCaptureQueueProvider;
    this.graphProcessorProvider = graphProcessorProvider;
    this.sessionLockProvider = sessionLockProvider;
    this.frameGraphCoroutineScopeProvider = frameGraphCoroutineScopeProvider;
    this.frameGraphResourceTrimmerProvider = frameGraphResourceTrimmerProvider;
  }

  // Every call reads all five providers again and returns a new queue. Whether its dependencies
  // are shared or fresh depends only on how those providers are scoped.
  @Override
  public FrameGraphFrameCaptureQueue get() {
    return newInstance(frameCaptureQueueProvider.get(), graphProcessorProvider.get(), sessionLockProvider.get(), frameGraphCoroutineScopeProvider.get(), frameGraphResourceTrimmerProvider.get());
  }

  public static FrameGraphFrameCaptureQueue_Factory create(
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<GraphProcessor> graphProcessorProvider,
      Provider<GraphSessionLock> sessionLockProvider,
      Provider<CoroutineScope> frameGraphCoroutineScopeProvider,
      Provider<FrameGraphResourceTrimmer> frameGraphResourceTrimmerProvider) {
    return new FrameGraphFrameCaptureQueue_Factory(frameCaptureQueueProvider, graphProcessorProvider, sessionLockProvider, frameGraphCoroutineScopeProvider, frameGraphResourceTrimmerProvider);
  }

  // Builds from ready values without touching any provider. Arguments pass to the
  // FrameGraphFrameCaptureQueue constructor in the same order.
  public static FrameGraphFrameCaptureQueue newInstance(FrameCaptureQueue frameCaptureQueue,
      GraphProcessor graphProcessor, GraphSessionLock sessionLock,
      CoroutineScope frameGraphCoroutineScope,
      FrameGraphResourceTrimmer frameGraphResourceTrimmer) {
    return new FrameGraphFrameCaptureQueue(frameCaptureQueue, graphProcessor, sessionLock, frameGraphCoroutineScope, frameGraphResourceTrimmer);
  }
}
