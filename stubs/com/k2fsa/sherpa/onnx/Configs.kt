// Stand-in for the sherpa-onnx Kotlin API (no registry serves its desktop build nor a model):
// the config classes, with just the parameters that OfflineChantRecognizer passes.
package com.k2fsa.sherpa.onnx

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OnlineZipformer2CtcModelConfig(val model: String)

class OnlineModelConfig(
    val tokens: String,
    val numThreads: Int,
    val provider: String,
    var transducer: OnlineTransducerModelConfig? = null,
    var zipformer2Ctc: OnlineZipformer2CtcModelConfig? = null,
)

class EndpointRule(val mustContainNonSilence: Boolean, val minTrailingSilence: Float, val minUtteranceLength: Float)

class EndpointConfig(val rule1: EndpointRule, val rule2: EndpointRule, val rule3: EndpointRule)

class OnlineRecognizerConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val decodingMethod: String,
    val enableEndpoint: Boolean,
    val endpointConfig: EndpointConfig,
)
