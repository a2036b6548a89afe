package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// This file shows part 6 of 12 of the class SpiritRealmScreen. It builds and orders the
// star offsets for constellations, and derives offsets from the Ilzpaak sign profiles.
// Members used here but declared in other parts:
//   private fun rotateOffset(x: Float, y: Float, angle: Float): Pair<Float, Float>
//   private fun unitNoise(seed: String): Float
//   private fun normalizedIdToken(value: String): String
class SpiritRealmScreen : LegacyScreen() {
    private val ilzpaakSigns: List<IlzpaakSignProfile> = IlzpaakSignsCatalog.all()

    private fun buildLesserAncestralOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>> {
        // Zero or negative counts still yield one centred star. Every other path returns exactly
        // starCount offsets.
        if (starCount <= 1) {
            return listOf(0f to 0f)
        }
        if (starCount == 2) {
            return listOf(-0.34f to -0.2f, 0.34f to 0.24f)
        }
        val out = mutableListOf<Pair<Float, Float>>()
        val clusterIndex = lesserAncestralClusterIndex(constellationId)
        val motifCount = 8
        // Cluster index picks the motif when present, otherwise the id hash does.
        val motif = if (clusterIndex != null) {
            ((clusterIndex - 1) % motifCount + motifCount) % motifCount
        } else {
            (constellationId.hashCode() % motifCount + motifCount) % motifCount
        }
        when (motif) {
            0 -> {
                // The spine holds between 2 and starCount stars. With 10 stars and noise 0.5, 10 ×
                // 0.56 rounds to 6 spine stars, leaving 4 branches.
                val spineCount = min(
                    starCount,
                    max(2, (starCount * (0.42f + unitNoise("${constellationId}_m0") * 0.28f)).roundToInt())
                )
                for (i in 0 until spineCount) {
                    val t = if (spineCount <= 1) 0f else i.toFloat() / (spineCount - 1)
                    val x = (unitNoise("${constellationId}_m0_spine_$i") - 0.5f) * 0.2f
                    val y = -0.92f + t * 1.34f
                    out.add(x to y)
                }
                var branch = 0
                while (out.size < starCount) {
                    val side = if (branch % 2 == 0) -1f else 1f
                    val rung = (branch / 2).toFloat()
                    // Branches alternate sides, and x cycles through 0.24, 0.39 and 0.54 every
                    // three rungs.
                    val x = side * (0.24f + rung % 3f * 0.15f)
                    val y = -0.56f + rung * 0.28f +
                        (unitNoise("${constellationId}_m0_branch_$branch") - 0.5f) * 0.12f
                    out.add(x to y)
                    branch++
                }
            }
            1 -> {
                val bend = 0.4f + unitNoise("${constellationId}_m1_bend") * 0.28f
                val ribDepth = 0.18f + unitNoise("${constellationId}_m1_rib") * 0.2f
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val x = -0.92f + 1.84f * t
                    val arch = sin(t * PI).toFloat() * bend
                    val rib = if (i % 2 == 0) -ribDepth else ribDepth * 0.64f
                    out.add(x to (-0.22f + arch + rib))
                }
            }
            2 -> {
                // With 7 stars, this gives 3 trunk stars and 4 arms.
                val trunkCount = min(starCount, max(2, starCount / 2))
                for (i in 0 until trunkCount) {
                    val t = if (trunkCount <= 1) 0f else i.toFloat() / (trunkCount - 1)
                    val x = (unitNoise("${constellationId}_m2_trunk_$i") - 0.5f) * 0.18f
                    val y = -0.94f + t * 0.86f
                    out.add(x to y)
                }
                var arm = 0
                while (out.size < starCount) {
                    val side = if (arm % 2 == 0) -1f else 1f
                    val rung = (arm / 2).toFloat()
                    val spread = 0.24f + 0.17f * rung
                    val y = -0.1f + rung * 0.22f
                    out.add((side * spread) to y)
                    arm++
                }
            }
            3 -> {
                val wobble = 0.1f + unitNoise("${constellationId}_m3_wobble") * 0.12f
                for (i in 0 until starCount) {
                    // This divides by starCount rather than starCount - 1, so the last star stops
                    // short of the first and the ring does not repeat a point.
                    val t = i.toFloat() / starCount
                    val angle = t * 6.2831855f + 0.34557518f
                    val rx = 0.72f + sin(angle * 1.9f) * wobble
                    val ry = 0.52f + cos(angle * 1.4f) * (wobble * 0.9f)
                    out.add((cos(angle) * rx) to (sin(angle) * ry))
                }
            }
            4 -> {
                val slope = 0.3f + unitNoise("${constellationId}_m4_slope") * 0.28f
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val side = if (i % 2 == 0) -1f else 1f
                    val x = side * (0.22f + t * 0.58f) +
                        (unitNoise("${constellationId}_m4_jitx_$i") - 0.5f) * 0.1f
                    val y = -0.88f + t * 1.34f + side * slope * 0.08f
                    out.add(x to y)
                }
            }
            5 -> {
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val rail = if (i % 2 == 0) -0.42f else 0.42f
                    val x = rail + (unitNoise("${constellationId}_m5_jitx_$i") - 0.5f) * 0.1f
                    val y = -0.88f + t * 1.36f
                    out.add(x to y)
                }
            }
            6 -> {
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val x = -0.94f + 1.88f * t
                    val spike = if (i % 2 == 0) 0.3f else -0.18f
                    val y = -0.34f + sin(t * PI).toFloat() * 0.78f + spike * 0.38f
                    out.add(x to y)
                }
            }
            else -> {
                val orbCount = min(starCount, max(3, starCount / 2))
                for (i in 0 until orbCount) {
                    val t = i.toFloat() / orbCount
                    val angle = t * 6.2831855f
                    val x = cos(angle) * 0.46f
                    val y = sin(angle) * 0.34f - 0.2f
                    out.add(x to y)
                }
                var tail = 0
                while (out.size < starCount) {
                    // coerceAtLeast(1) guards against dividing by zero when the ring already takes
                    // every star. With starCount 8, the ring takes 4 stars, and the tail takes t =
                    // 0, 0.25, 0.5 and 0.75.
                    val t = tail.toFloat() / (starCount - orbCount).coerceAtLeast(1)
                    val x = 0.12f - t * 0.72f
                    val y = -0.05f + t * 1.08f
                    out.add(x to y)
                    tail++
                }
            }
        }
        val stretchX = 0.86f + unitNoise("${constellationId}_sx") * 0.42f
        val stretchY = 0.82f + unitNoise("${constellationId}_sy") * 0.48f
        // Even or missing cluster indices are not mirrored, and odd ones (including negative odd
        // ones) are flipped on x.
        val mirrorX = if ((clusterIndex ?: 0) % 2 == 0) 1f else -1f
        val shear = (unitNoise("${constellationId}_shear") - 0.5f) * 0.34f
        val rotationBase = (unitNoise("${constellationId}_rot") - 0.5f) * 2.953097f
        // A missing cluster index counts as 1, so there is no twist. Clusters 1, 7, 13… share a
        // twist of 0, and each further step adds 0.06544985. A negative index gives a negative
        // twist, because Kotlin's % keeps the sign.
        val indexedTwist = ((clusterIndex ?: 1) - 1) % 6 * 0.06544985f
        val rotation = rotationBase + indexedTwist
        return out.take(starCount)
            .map { (x, y) ->
                val sx = x * stretchX * mirrorX + y * shear
                val sy = y * stretchY
                sx to sy
            }
            .map { rotateOffset(it.first, it.second, rotation) }
    }

    private fun lesserAncestralClusterIndex(constellationId: String): Int? {
        val marker = "_cluster_"
        val idx = constellationId.lastIndexOf(marker)
        if (idx < 0) {
            return null
        }
        // The text after the last marker must parse as an Int, so "x_cluster_3" gives 3 and an
        // empty or non-numeric suffix gives null.
        return constellationId.substring(idx + marker.length).toIntOrNull()
    }

    /**
     * Returns null for ids without the prefix, for ids with no matching sign, or when nothing is
     * sampled (starCount <= 0 or a sign with no nodes). Otherwise both axes span -1..1.
     */
    private fun buildIlzpaakDerivedOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>>? {
        if (!constellationId.startsWith("immortal_realm_")) {
            return null
        }
        val spiritToken = constellationId.removePrefix("immortal_realm_")
        // If several signs normalise to the same token, the first one wins.
        val sign = ilzpaakSigns.firstOrNull { normalizedIdToken(it.spirit) == spiritToken } ?: return null
        val sampledNodes = sampleIlzpaakNodes(sign.constellationNodes, starCount)
        if (sampledNodes.isEmpty()) {
            return null
        }
        val minX = sampledNodes.minOf { it.x }
        val maxX = sampledNodes.maxOf { it.x }
        val minY = sampledNodes.minOf { it.y }
        val maxY = sampledNodes.maxOf { it.y }
        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        // The 0.01 floor avoids division by zero when all nodes share an x or a y, such as the
        // single averaged node, which then maps to (0, 0). Example: xs 2..6 give cx 4 and sx 2, so
        // 2 maps to -1 and 6 maps to 1.
        val sx = ((maxX - minX) * 0.5f).coerceAtLeast(0.01f)
        val sy = ((maxY - minY) * 0.5f).coerceAtLeast(0.01f)
        return sampledNodes.map { ((it.x - cx) / sx) to ((it.y - cy) / sy) }
    }

    private fun sampleIlzpaakNodes(nodes: List<IlzpaakConstellationNode>, count: Int): List<IlzpaakConstellationNode> {
        if (count <= 0 || nodes.isEmpty()) {
            return emptyList()
        }
        if (count == 1) {
            val avgX = nodes.sumOf { it.x.toDouble() } / nodes.size
            val avgY = nodes.sumOf { it.y.toDouble() } / nodes.size
            return listOf(IlzpaakConstellationNode(avgX.toFloat(), avgY.toFloat()))
        }
        // This can return fewer nodes than requested: every node is used once and nothing is
        // repeated.
        if (count >= nodes.size) {
            return orderNodesByNearest(nodes)
        }
        // Farthest-point sampling, starting from the topmost node.
        val selected = mutableListOf<Int>()
        // The start is the node with the smallest y; the small x weight breaks near-ties toward
        // smaller x.
        val startIndex = nodes.indices.minByOrNull { nodes[it].y + nodes[it].x * 0.05f } ?: 0
        selected.add(startIndex)
        while (selected.size < count) {
            var bestIndex = -1
            var bestScore = -1f
            for (candidate in nodes.indices) {
                if (candidate !in selected) {
                    val minDist = selected.minOf { picked ->
                        val dx = nodes[candidate].x - nodes[picked].x
                        val dy = nodes[candidate].y - nodes[picked].y
                        dx * dx + dy * dy
                    }
                    // Strict > keeps the lowest index on ties. Starting bestScore at -1 lets a
                    // node that duplicates a picked node (distance 0) still be chosen.
                    if (minDist > bestScore) {
                        bestScore = minDist
                        bestIndex = candidate
                    }
                }
            }
            if (bestIndex < 0) {
                break
            }
            selected.add(bestIndex)
        }
        return orderNodesByNearest(selected.map { nodes[it] })
    }

    private fun orderNodesByNearest(nodes: List<IlzpaakConstellationNode>): List<IlzpaakConstellationNode> {
        // Two or fewer nodes are returned in their given order, without the start-node rule.
        if (nodes.size <= 2) {
            return nodes
        }
        val remaining = nodes.toMutableList()
        val start = remaining.minByOrNull { it.y + it.x * 0.05f } ?: remaining.first()
        remaining.remove(start)
        val ordered = mutableListOf(start)
        // Greedy nearest-neighbour chain from the start node.
        while (remaining.isNotEmpty()) {
            val last = ordered.last()
            val next = remaining.minByOrNull { node ->
                val dx = node.x - last.x
                val dy = node.y - last.y
                dx * dx + dy * dy
            } ?: break
            ordered.add(next)
            remaining.remove(next)
        }
        return ordered
    }
}
