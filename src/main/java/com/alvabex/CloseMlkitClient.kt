package com.alvabex

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun closeMlkitClient(client: o3.a_2?): Unit? {
    try {
        // Bounded to 1000 ms; failures here never stop the close below.
        withTimeoutOrNull(1000) {
            client?.g()
        }
    } catch (_: Exception) {
    }
    // 클라이언트가 없으면 null, 있으면 닫기 성공·실패와 관계없이 Unit
    return try {
        client?.close()
    } catch (_: Exception) {
        Unit
    }
}
